package tw.drateria.adwall.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

/**
 * Runs a command in the device's shell.
 */
public class ShellUtils {

	public static class ShellCommandResult {
		public int result = -1;
		public String output = "";
	}

	/** Runs the command in sh, or in su when isRoot, and returns its exit code and output. */
	public static ShellCommandResult exec(String command, boolean isRoot) {
		ShellCommandResult commandResult = new ShellCommandResult();
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(command + "\nexit\n");
			os.flush();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringBuilder output = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				output.append(line).append("\n");
			}
			commandResult.result = process.waitFor();
			commandResult.output = output.toString();
		} catch (Exception e) {
			Logger.log("ShellUtils: " + e.getMessage());
		} finally {
			if (process != null) process.destroy();
		}
		return commandResult;
	}
}
