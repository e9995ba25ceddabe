/*
 * Static file helpers built on java.io: creating and recursively emptying directories, reading
 * whole files, streams and bundled assets into byte arrays or strings, and writing bytes, text and
 * bitmaps back to disk. No method keeps state, and each call opens and closes its own streams. The
 * stream-reading helpers also close the stream they are given. saveBitmapPixels and readIntArray
 * form a pair over a headerless raw pixel format, so the reader must be told the same width and
 * height the writer used. Some methods report failure by returning false or null, or only print
 * the stack trace; the others declare IOException and pass it to the caller.
 */
package com.velritia.collage.util.common;

import android.content.Context;
import android.graphics.Bitmap;

import cz.msebera.android.httpclient.util.EncodingUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class AssetUtils {
	/**
	 * Returns true when the path already exists or when mkdirs created it along with any missing
	 * parents. Any exception from the file system is swallowed and yields false.
	 */
	public static boolean createDirectory(String sDir) {
		boolean ret = false;
		try {
			File f = new File(sDir);
			if (!f.exists()) {
				ret = f.mkdirs();
			} else {
				ret = true;
			}
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Replaces any existing file: parent directories are created, the old file is deleted and a
	 * new empty one is created before writing. Returns null only for null data or a null path.
	 * Otherwise the File is returned even if the write or close failed, since those errors are
	 * only printed.
	 */
	public static File saveBytesToFile(byte[] data, String absoluteFilePath) {
		FileOutputStream fos = null;
		File file = null;
		if (data == null || absoluteFilePath == null)
			return file;
		try {
			file = new File(absoluteFilePath);
			if (!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			if (file.exists())
				file.delete();
			file.createNewFile();
			fos = new FileOutputStream(file);
			try {
				fos.write(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * Deletes every plain file directly under the directory. For each subdirectory it recurses
	 * into it and then removes it through deleteDirectory. Returns false for a missing path or a
	 * non-directory. Otherwise it returns true only when at least one subdirectory was met, so a
	 * folder holding only files yields false even though it was emptied.
	 */
	public static boolean clearDirectory(String filepath) {
		File _filepath = new File(filepath);
		boolean ret = false;
		if (!_filepath.exists()) {
			return ret;
		}
		if (!_filepath.isDirectory()) {
			return ret;
		}
		String[] tempList = _filepath.list();
		File temp = null;
		for (int i = 0; i < tempList.length; i++) {
			// Avoids a doubled separator when the caller's path already ends with one; the
			// recursive calls below always add a separator.
			if (filepath.endsWith(File.separator)) {
				temp = new File(filepath + tempList[i]);
			} else {
				temp = new File(filepath + File.separator + tempList[i]);
			}
			if (temp.isFile()) {
				temp.delete();
			} else if (temp.isDirectory()) {
				clearDirectory(filepath + File.separator + tempList[i]);
				deleteDirectory(filepath + File.separator + tempList[i], true);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Empties the directory through clearDirectory and, when del is true, then removes the
	 * now-empty directory itself; any exception is swallowed.
	 */
	public static void deleteDirectory(String filepath, boolean del) {
		try {
			clearDirectory(filepath);
			if (del) {
				File f = new File(filepath);
				f.delete();
			}
		} catch (Exception e) {
			return;
		}
	}


	// Reads width * height big-endian ints, as written by saveBitmapPixels
	public static int[] readIntArray(String sFileName, int width, int height) {
		int[] bytearray = null;
		DataInputStream dis = null;
		try {
			File currentFile = new File(sFileName);
			dis = new DataInputStream(new FileInputStream(
					currentFile));
			bytearray = new int[width * height];
			for (int i = 0; i < bytearray.length; i++) {
				// If the file holds fewer than width * height ints, readInt throws and the array
				// is returned partly filled, with zeros after the last value read; it stays null
				// when the file cannot be opened.
				bytearray[i] = dis.readInt();
			}
		} catch (Exception e) {
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
				}
			}
		}
		return bytearray;
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then closes it, so the caller
	 * hands over ownership of the stream.
	 */
	public static byte[] readStreamToBytes(InputStream is) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int nRead;
		byte[] data = new byte[1024];

		while ((nRead = is.read(data)) != -1) {
			buffer.write(data, 0, nRead);
		}
		data = buffer.toByteArray();
		is.close();
		buffer.close();
		return data;
	}

	/**
	 * The stream opened here is closed by readStreamToBytes once it has been read to the end.
	 */
	public static byte[] readFileToBytes(String pathName) throws IOException {
		File file = new File(pathName);
		InputStream is = new FileInputStream(file);
		return readStreamToBytes(is);
	}

	/**
	 * Returns null for a null or empty asset name, or when opening or reading the asset fails. The
	 * bytes are decoded with the platform default charset.
	 */
	public static String readAssetText(Context context, String assetName) {
		String jsonString = null;
		if (assetName == null || assetName.isEmpty()) {
			return jsonString;
		}
		try {
			InputStream is = context.getResources().getAssets().open(assetName);
			int size = is.available();

			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			jsonString = new String(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return jsonString;
	}

	public static InputStream openFileStream(String pathName) throws IOException {
		File file = new File(pathName);
		return new FileInputStream(file);
	}

	/**
	 * Same chunked copy as readStreamToBytes, and it also closes the given stream; the bytes
	 * become a string in the platform default charset.
	 */
	public static String readStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int nRead;
		byte[] data = new byte[1024];

		while ((nRead = is.read(data)) != -1) {
			buffer.write(data, 0, nRead);
		}
		buffer.close();
		is.close();
		return buffer.toString();
	}

	/**
	 * readLine drops line terminators and nothing is added back, so a file holding a, newline, b
	 * yields "ab".
	 */
	public static String readFileToString(String pathName) throws IOException {
		FileReader fr = new FileReader(pathName);
		BufferedReader br = new BufferedReader(fr);
		StringBuffer sb = new StringBuffer();
		String line = null;
		while ((line = br.readLine()) != null) {
			sb.append(line);
		}
		br.close();
		fr.close();
		return sb.toString();
	}

	/**
	 * Unlike readAssetText, this decodes the bytes as UTF-8. It returns null when the file cannot
	 * be opened or read.
	 */
	public static String readTextFile(String filePath) {
		String textContent = null;
		InputStream is = null;
		try {
			File file = new File(filePath);
			is = new FileInputStream(file);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			textContent = EncodingUtils.getString(buffer,
					"UTF-8");
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return textContent;
	}

	/**
	 * When append is true the bytes go after any existing content; when false the file is
	 * truncated first.
	 */
	public static void writeBytes(String pathName, byte[] bytes, boolean append)
			throws IOException {
		DataOutputStream dos = new DataOutputStream(new FileOutputStream(
				pathName, append));
		dos.write(bytes);
		dos.flush();
		dos.close();
	}

	// Writes the bitmap's ARGB pixels as raw big-endian ints
	public static boolean saveBitmapPixels(Bitmap bmp,
			String sFileName) {
		try {
			File currentFile = new File(sFileName);
			DataOutputStream dos = new DataOutputStream(
					new FileOutputStream(currentFile));
			// Pixels are taken row by row with a stride equal to the width and written with no
			// header. A 100 x 50 bitmap gives 5000 ints, or 20000 bytes, which only readIntArray
			// called with 100 and 50 can read back. Any exception yields false.
			int[] bytearray = new int[bmp.getWidth() * bmp.getHeight()];
			bmp.getPixels(bytearray, 0, bmp.getWidth(), 0, 0, bmp.getWidth(),
					bmp.getHeight());
			for (int i = 0; i < bytearray.length; i++) {
				dos.writeInt(bytearray[i]);
			}
			dos.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The quality value 100 is ignored for lossless PNG; any exception, including a failed open,
	 * yields false.
	 */
	public static boolean saveBitmapAsPng(Bitmap bmp, String sFileName) {
		try {
			new File(sFileName);
			FileOutputStream fos = new FileOutputStream(sFileName);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Writes through FileWriter, so the text is encoded in the platform default charset; append
	 * chooses between adding to the file and replacing it.
	 */
	public static void writeTextFile(String pathName, String string,
			boolean append) throws IOException {
		FileWriter fileWriter = new FileWriter(pathName, append);
		fileWriter.write(string);
		fileWriter.flush();
		fileWriter.close();
	}
}
