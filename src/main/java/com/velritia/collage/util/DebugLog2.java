/*
 * Static logging-style entry points that, as shown, write nothing anywhere. Some bodies are empty,
 * and the rest only build a string with String.valueOf or String.format and then drop it. The
 * formatting variants skip the work when format is null.
 */
package com.velritia.collage.util;

public class DebugLog2 {
	private static final String TAG = "DebugHelper";

	public static void logMessage(String message) {
	}

	/**
	 * Forwards straight to logFormatted with the same arguments.
	 */
	public static void printFormatted(String format, Object... values) {
		logFormatted(format, values);
	}

	public static void logFormatted(String format, Object... values) {
	}

	public static void logTagged(String tag, String message) {
		String.valueOf(message);
	}

	public static void logTaggedValue(String tag, String value) {
		String.valueOf(value);
	}

	public static void logTaggedText(String tag, String text) {
		String.valueOf(text);
	}

	/**
	 * The null check only avoids String.format's NullPointerException. A bad pattern still throws,
	 * for example "%d" given a String argument raises IllegalFormatConversionException.
	 */
	public static void logTaggedFormatted(String tag, String format, Object... values) {
		if (format != null) {
			String.format(format, values);
		}
	}

	public static void logTaggedFormat(String tag, String format, Object... values) {
		if (format != null) {
			String.format(format, values);
		}
	}

	public static void logString(String text) {
		String.valueOf(text);
	}

	public static void logFormat(String format, Object... arguments) {
		if (format != null) {
			String.format(format, arguments);
		}
	}

	public static void logText(String text) {
		String.valueOf(text);
	}

	public static void logFormatMessage(String format, Object... arguments) {
		if (format != null) {
			String.format(format, arguments);
		}
	}
}
