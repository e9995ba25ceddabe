/*
 * Parses a chunk of 16-bit strings and optional style spans from a ByteStreamReader, then serves
 * strings by index, by reverse lookup, and with styles rendered as tags. read fills four int
 * arrays that the other methods decode. Each string sits at a byte offset in stringData as a
 * length half-word followed by that many UTF-16 units. Each style run is a -1-terminated list of
 * (name index, start, end) triples in styleData. Instances come only from read, since the
 * constructor is private.
 */
package com.library.localpush;

import java.io.IOException;

public class StringPool {
	private static final int MAGIC = 1835009;

	private int[] stringOffsets;
	private int[] stringData;
	private int[] styleOffsets;
	private int[] styleData;

	/**
	 * offset is in bytes: offset/4 picks the int and offset%4/2 picks the half, so offset 6 reads
	 * the high 16 bits of array[1].
	 */
	private static final int getHalfWord(int[] array, int offset) {
		int index = array[offset / 4];
		if (offset % 4 / 2 == 0) {
			return index & 65535;
		}
		return index >>> 16;
	}

	private int[] getStyleSpans(int stringIndex) {
		if (styleOffsets == null || styleData == null
				|| stringIndex >= styleOffsets.length) {
			return null;
		}
		// Style offsets are byte offsets, converted here to an index into styleData.
		int offset = styleOffsets[stringIndex] / 4;
		int count = 0;
		while (offset + count < styleData.length && styleData[offset + count] != -1) {
			++count;
		}
		// Spans come in triples, so a run whose length is zero or not a multiple of 3 is treated
		// as unstyled.
		if (count == 0 || count % 3 != 0) {
			return null;
		}
		int[] spans = new int[count];
		// Copies into a fresh array, so getStyledString can mark spans as used with -1 without
		// altering styleData.
		for (int i = 0; offset < styleData.length && styleData[offset] != -1; ++offset, ++i) {
			spans[i] = styleData[offset];
		}
		return spans;
	}

	public static StringPool read(ByteStreamReader reader) throws IOException {
		ChunkUtil.checkType(reader, MAGIC);
		final int chunkSize = reader.readInt();
		final int stringCount = reader.readInt();
		final int styleCount = reader.readInt();
		// Read and discarded so that the following header fields line up.
		reader.readInt();
		final int stringsStart = reader.readInt();
		final int stylesStart = reader.readInt();

		final StringPool pool = new StringPool();
		pool.stringOffsets = reader.readIntArray(stringCount);
		if (styleCount != 0) {
			pool.styleOffsets = reader.readIntArray(styleCount);
		}

		// String data ends where style data begins, or at the chunk end when there are no styles.
		// For chunkSize 200, stringsStart 60 and no styles, that is 140 bytes, read as 35 ints. No
		// seek is done, so the reader must already be at stringsStart.
		final int stringDataSize = (stylesStart == 0 ? chunkSize : stylesStart) - stringsStart;
		if (stringDataSize % 4 != 0) {
			throw new IOException("String data size is not multiple of 4 (" + stringDataSize + ").");
		}
		pool.stringData = reader.readIntArray(stringDataSize / 4);

		if (stylesStart != 0) {
			final int styleDataSize = chunkSize - stylesStart;
			if (styleDataSize % 4 != 0) {
				throw new IOException("Style data size is not multiple of 4 (" + styleDataSize + ").");
			}
			pool.styleData = reader.readIntArray(styleDataSize / 4);
		}

		return pool;
	}

	public int indexOf(String str) {
		if (str == null) {
			return -1;
		}
		for (int i = 0; i != stringOffsets.length; ++i) {
			int offset = stringOffsets[i];
			// Compares lengths first and scans characters only on a match; the first equal string
			// wins, so duplicates return the lowest index.
			int length = getHalfWord(stringData, offset);
			if (length == str.length()) {
				int j = 0;
				while (j != length) {
					offset += 2;
					if (str.charAt(j) != getHalfWord(stringData, offset)) {
						break;
					}
					++j;
				}
				if (j == length) {
					return i;
				}
			}
		}
		return -1;
	}

	public CharSequence getCharSequence(int index) {
		// Returns the plain string, with no style tags.
		return getString(index);
	}

	public int size() {
		return (stringOffsets != null) ? stringOffsets.length : 0;
	}

	/**
	 * For "Hello" with one span named b from 0 to 1, the result is "<b>He</b>llo": the tag opens
	 * at 0, then, with no more starts, the span closes after index 1 and the rest is appended.
	 */
	public String getStyledString(int index) {
		String str = getString(index);
		if (str == null) {
			return str;
		}
		int[] spans = getStyleSpans(index);
		if (spans == null) {
			return str;
		}
		int lastPos = 0;
		StringBuilder sb = new StringBuilder(str.length() + 32);
		while (true) {
			int earliest = -1;
			for (int i = 0; i != spans.length; i += 3) {
				// Picks the unopened span with the smallest start; opened spans have their start
				// set to -1.
				if (spans[i + 1] != -1 && (earliest == -1 || spans[earliest + 1] > spans[i + 1])) {
					earliest = i;
				}
			}
			int start = (earliest != -1) ? spans[earliest + 1] : str.length();
			for (int i = 0; i != spans.length; i += 3) {
				int end = spans[i + 2];
				// Closes every open span that ended before the next opening point; ends are
				// inclusive, hence ++end when copying text up to them.
				if (end != -1 && end < start) {
					if (lastPos <= end) {
						sb.append(str, lastPos, ++end);
						lastPos = end;
					}
					spans[i + 2] = -1;
					sb.append('<');
					sb.append('/');
					sb.append(getString(spans[i]));
					sb.append('>');
				}
			}
			if (lastPos < start) {
				sb.append(str, lastPos, start);
				lastPos = start;
			}
			if (earliest == -1) {
				break;
			}
			sb.append('<');
			final int tag = spans[earliest];
			String name = getString(tag);
			final StringBuilder append = sb.append(name);
			final char c = '>';
			append.append(c);
			spans[earliest + 1] = -1;
		}
		return sb.toString();
	}

	public String getString(int index) {
		// Returns null for a negative or too-large index or for an empty pool.
		if (index >= 0 && stringOffsets != null && index < stringOffsets.length) {
			int offset = stringOffsets[index];
			int length = getHalfWord(stringData, offset);
			StringBuilder result = new StringBuilder(length);
			while (length != 0) {
				offset += 2;
				result.append((char)getHalfWord(stringData, offset));
				--length;
			}
			return result.toString();
		}
		return null;
	}

	private StringPool() {
	}
	
}
