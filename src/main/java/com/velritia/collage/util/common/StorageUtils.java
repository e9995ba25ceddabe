/*
 * Queries the free and total space of external storage and of the data partition through StatFs,
 * formats byte counts for display, and checks a path against a fixed minimum of free space. Each
 * size is the block size times a block count, multiplied as long.
 */
package com.velritia.collage.util.common;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtils {
	/**
	 * Returned by the external-storage queries when the media is not mounted.
	 */
	final static int INVALID_SIZE = -1;
	/**
	 * 15 MiB, which is 15,728,640 bytes.
	 */
	final static long MIN_FREE_BYTES = 15L * 1024 * 1024;

	public static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Divides by 1024 once for KiB and again for MiB, truncating each time, then inserts a comma
	 * every three digits from the right. For example, 5,368,709,120 bytes becomes 5242880, then
	 * 5120, and prints as "5,120MiB". Values under 1024 get no unit.
	 */
	public static String formatSize(long bytes) {
		String unit = null;
		if (bytes >= 1024) {
			bytes /= 1024;
			if (bytes >= 1024) {
				bytes /= 1024;
				unit = "MiB";
			} else {
				unit = "KiB";
			}
		}
		StringBuilder sb = new StringBuilder(Long.toString(bytes));
		for (int i = sb.length() - 3; i > 0; i -= 3) {
			sb.insert(i, ',');
		}
		if (unit != null) {
			sb.append(unit);
		}
		return sb.toString();
	}

	/**
	 * The int results of getBlockSize and getAvailableBlocks are assigned to long before
	 * multiplying, which keeps the product from overflowing int on large volumes.
	 */
	public static long getExternalAvailableBytes() {
		if (isExternalStorageMounted()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			return blockSize * availableBlocks;
		}
		return INVALID_SIZE;
	}

	public static long getDataAvailableBytes() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return blockSize * availableBlocks;
	}

	public static long getExternalTotalBytes() {
		if (isExternalStorageMounted()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			return blockSize * totalBlocks;
		}
		return INVALID_SIZE;
	}

	public static long getDataTotalBytes() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return blockSize * totalBlocks;
	}

	/**
	 * Unlike the other queries, this takes any path and casts each factor to long before
	 * multiplying. It returns true when at least MIN_FREE_BYTES remain.
	 */
	public static boolean hasEnoughSpace(String path) {
		StatFs stat = new StatFs(path);
		long bytesAvailable = (long) stat.getBlockSize()
				* (long) stat.getAvailableBlocks();
		return bytesAvailable >= MIN_FREE_BYTES;
	}
}
