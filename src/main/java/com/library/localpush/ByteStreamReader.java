/*
 * Reads unsigned integers and runs of bytes from an InputStream in a chosen byte order, counting
 * consumed bytes in position. reset binds a stream and zeroes the position. The no-argument
 * constructor leaves the stream null, so reset must be called before any read. Multi-byte integer
 * reads all go through readUnsigned. Every read or skip that reaches the end of the stream throws
 * EOFException rather than returning partial data.
 */
package com.library.localpush;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class ByteStreamReader {

    /**
     * When true the most significant byte comes first, otherwise the least significant byte comes
     * first.
     */
    private boolean bigEndian;
    /**
     * Counts bytes consumed since the last reset, skipped bytes included.
     */
    private int position;
    private InputStream stream;

    public ByteStreamReader() {
    }

    public ByteStreamReader(InputStream stream, boolean bigEndian) {
        reset(stream, bigEndian);
    }

    public final int available() throws IOException {
        return this.stream.available();
    }

    public final void close() {
        if (this.stream == null) {
            return;
        }
        try {
            this.stream.close();
        } catch (IOException ignored) {
            // Ignore unable to close exceptions
        }
        // After close the reader holds no stream and a zero position, so it can be reused by
        // calling reset.
        reset(null, false);
    }

    public final int getPosition() {
        return this.position;
    }

    public final InputStream getStream() {
        return this.stream;
    }

    public final boolean isBigEndian() {
        return this.bigEndian;
    }

    public final int readUnsignedByte() throws IOException {
        return readUnsigned(1);
    }

    /**
     * A single read may return fewer bytes even before the stream ends, so reads repeat until
     * length bytes arrive. EOFException is thrown if the stream ends first.
     */
    public final byte[] readBytes(int length) throws IOException {
        byte[] bytes = new byte[length];

        int lengthRead = 0;
        while (lengthRead < length) {
            int count = this.stream.read(bytes, lengthRead, length - lengthRead);
            if (count == -1) {
                throw new EOFException();
            }
            lengthRead += count;
            this.position += count;
        }

        return bytes;
    }

    public final int readInt() throws IOException {
        // Four bytes fill the whole int, so values with the top bit set come back negative: bytes
        // FF FF FF FF give -1.
        return readUnsigned(4);
    }

    public final int readUnsigned(int length) throws IOException {
        // Lengths 0 to 4 are accepted. Length 0 reads nothing and returns 0.
        if ((length < 0) || (length > 4)) {
            throw new IllegalArgumentException();
        }

        int result = 0;

        if (this.bigEndian) {
            // The first byte gets the highest shift. Example: length 2 with bytes 0x01 0x02 uses
            // shifts 8 then 0, giving 0x0102 = 258.
            for (int i = (length - 1) * 8; i >= 0; i -= 8) {
                int value = this.stream.read();
                if(value == -1) {
                    throw new EOFException();
                }

                this.position++;
                result |= (value << i);
            }
        } else {
            byte[] value = new byte[1];
            // only advance once a byte was actually read
            for (int i = 0; i < length; ) {
                int lengthRead = this.stream.read(value);
                if (lengthRead == -1) {
                    throw new EOFException();
                }
                if (lengthRead > 0) {
                    // Masking with 0xFF keeps the byte unsigned. Without it, a byte such as 0x80
                    // would sign-extend and set every upper bit of result. With bytes 0x01 0x02
                    // and length 2, the result is 0x0201 = 513.
                    int intValue = value[0] & 0xFF;
                    this.position++;
                    result |= (intValue << (i * 8));
                    i++;
                }
            }
        }
        return result;
    }


    /**
     * Reads length ints in the current byte order into consecutive slots from offset. If the array
     * is too short, the indexing fails only after the earlier ints' bytes have been consumed.
     */
    public final void readIntArrayInto(int[] array, int offset, int length) throws IOException {
        while (length > 0) {
            array[offset] = readInt();
            --length;
            ++offset;
        }
    }

    public final int[] readIntArray(int length) throws IOException {
        int[] array = new int[length];
        readIntArrayInto(array, 0, length);
        return array;
    }

    public final int readShort() throws IOException {
        // Two unsigned bytes, so the result is always 0 to 65535 and never negative.
        return readUnsigned(2);
    }

    public final void reset(InputStream stream, boolean bigEndian) {
        this.stream = stream;
        this.bigEndian = bigEndian;
        this.position = 0;
    }

    /**
     * Changing the order affects only later reads. The position is kept.
     */
    public final void setBigEndian(boolean bigEndian) {
        this.bigEndian = bigEndian;
    }

    public final void skipBytes(int length) throws IOException {
        if (length <= 0) {
            return;
        }
        // skip may return fewer bytes than requested, so it repeats; EOFException if the stream ends.
        long remaining = length;
        while (remaining > 0) {
            long amountSkipped = this.stream.skip(remaining);
            // When skip makes no progress, a one-byte read tells a true end of stream apart from a
            // stream that cannot skip. A successful read counts as one skipped byte.
            if (amountSkipped <= 0) {
                if (this.stream.read() == -1) {
                    throw new EOFException();
                }
                amountSkipped = 1;
            }
            this.position += amountSkipped;
            remaining -= amountSkipped;
        }
    }

    public final void skipInt() throws IOException {
        skipBytes(4);
    }


}
