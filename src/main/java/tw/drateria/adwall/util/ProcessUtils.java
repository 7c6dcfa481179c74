/*
 * Checks whether a process named after a package is alive, first by parsing "toolbox ps" output
 * obtained through ShellUtils, then by reading /proc/<pid>/cmdline. isProcessAlive tries the two
 * finders in that order and logs each miss. Each finder returns a ProcessRecord or null, and any
 * parse failure also gives null. processNamePattern is set once, when the class loads, from the
 * API level.
 */
package tw.drateria.adwall.util;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ProcessUtils {
    /**
     * Matches app user names of the form "u0_a12" from API 17 on, and "app_12" before that.
     */
    private static String processNamePattern;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            processNamePattern = "u\\d+_a\\d+";
        } else {
            processNamePattern = "app_\\d+";
        }
    }

    public static boolean isProcessAlive(String packageName) {
        if (findPsProcess(packageName) != null) return true;
        Logger.log("getAppPrecessByPs fail:" + packageName);
        if (findProcFsProcess(packageName) != null) return true;
        Logger.log("getRuningApps fail:" + packageName);
        return false;
    }

    public static ProcessRecord findPsProcess(String packageName) {
        ShellUtils.ShellCommandResult shellResult = ShellUtils.exec("toolbox ps -p -P -x -c", false);
        try {
            String[] lines = shellResult.output.split("\n");
            int myPid = android.os.Process.myPid();
            for (String line : lines) {
                String[] columns = line.split("\\s+");
                // The header line and blank or short lines hold no process name and are skipped.
                if (columns.length < 15) continue;
                // With 16 columns the name is at index 13, otherwise at index 14. A ":suffix" is
                // cut, so "pkg:remote" matches "pkg".
                String processName = (columns.length == 16 ? columns[13] : columns[14]).split(":")[0];
                // Root-owned processes and children of this app's own process are skipped. Any
                // other line that fails to parse ends the whole scan with null.
                if (!columns[0].equals("root") && packageName.equals(processName) && Integer.parseInt(columns[2]) != myPid && !processName.contains("toolbox") && packageName.equals(processName)) {
                    // The record takes the user from column 0 and the pid from column 1.
                    return new ProcessRecord(columns[0], Integer.parseInt(columns[1]), processName);
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public static ProcessRecord findProcFsProcess(String packageName) {
        // listFiles returns null if /proc cannot be listed, and the loop then throws.
        File[] procDirs = new File("/proc").listFiles();
        for (File file : procDirs) {
            if (file.isDirectory()) {
                try {
                    // Entries with non-numeric names are not processes and are skipped through
                    // NumberFormatException.
                    int pid = Integer.parseInt(file.getName());
                    try {
                        // The process name is the command line up to its first NUL, with a
                        // ":suffix" cut as in the ps scan; unreadable entries are skipped.
                        if (readFileText(String.format("/proc/%d/cmdline", pid)).split("\0")[0].split(":")[0].trim().equals(packageName)) {
                            return new ProcessRecord("", pid, packageName);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
        return null;
    }

    /**
     * Lines are rejoined with "\n". Only the text before the first NUL is used afterwards.
     */
    private static String readFileText(String path) throws IOException {
        StringBuilder builder = new StringBuilder();
        BufferedReader bufferedReader = new BufferedReader(new FileReader(path));
        while (true) {
            String line = bufferedReader.readLine();
            if (line == null) {
                break;
            }
            builder.append(line);
            builder.append("\n");
        }
        bufferedReader.close();
        return builder.toString();
    }

    /**
     * The user is empty for records found through /proc.
     */
    public static class ProcessRecord {
        private final String processName;
        private final int pid;
        private final String user;

        public ProcessRecord(String user, int pid, String processName) {
            this.user = user;
            this.pid = pid;
            this.processName = processName;
        }
    }
}
