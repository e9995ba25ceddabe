package com.velritia.collage.util.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Writes a downloaded resource package (stickers, filters, patterns, art styles, drips, sprites)
 * to disk and extracts it into its resource folder. The callers create the zip file, write the
 * bytes, unzip, and delete the zip only after a successful extract.
 */
public class ZipUtils {

	/**
	 * Writes data to path, replacing what the file held. Returns false for null data or path, or
	 * when the write fails.
	 */
	public static boolean writeBytes(byte[] data, String path) {
		if (data == null || path == null) {
			return false;
		}
		try {
			AssetUtils.writeBytes(path, data, false);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Extracts every entry of zip into destDir, creating the folders it needs. Throws when the
	 * file is not a readable zip; entries extracted before the failure stay on disk.
	 */
	public static void unzip(File zip, String destDir) throws IOException {
		File root = new File(destDir);
		if (!root.exists() && !root.mkdirs()) {
			throw new IOException("cannot create " + destDir);
		}
		ZipFile zipFile = new ZipFile(zip);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			byte[] buffer = new byte[8192];
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(root, entry.getName());
				if (!out.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)
						&& !out.getCanonicalFile().equals(root.getCanonicalFile())) {
					throw new IOException("entry outside " + destDir + ": " + entry.getName());
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				File parent = out.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				InputStream is = zipFile.getInputStream(entry);
				OutputStream os = new FileOutputStream(out);
				try {
					int len;
					while ((len = is.read(buffer)) != -1) {
						os.write(buffer, 0, len);
					}
				} finally {
					os.close();
					is.close();
				}
			}
		} finally {
			zipFile.close();
		}
	}
}
