/*
 * Writes a single file, or a whole folder tree, into one zip archive. zip() opens the output, and
 * add() walks the tree recursively. Each entry is named by its path from the source's own name, so
 * a folder "logs" holding a.txt gives the entry "logs/a.txt".
 */
package tw.drateria.adwall.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	/** Zips a file, or the files of a folder and its subfolders, into destFile. */
	public static void zip(String srcPath, String destFile) throws IOException {
		File src = new File(srcPath);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(destFile));
		try {
			add(out, src, src.getName());
		} finally {
			out.close();
		}
	}

	private static void add(ZipOutputStream out, File file, String name) throws IOException {
		// listFiles() returns null for a plain file, so that file is written as an entry. An empty
		// folder has no files and adds nothing.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				add(out, child, name + "/" + child.getName());
			}
			return;
		}
		out.putNextEntry(new ZipEntry(name));
		FileInputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		out.closeEntry();
	}
}
