/*
 * Converts bytes into hexadecimal text. Each public entry point picks the lower- or upper-case
 * digit table and ends in encodeHexLoop, which writes two characters per byte, high nibble first.
 * Byte arrays are encoded whole or by range, and ByteBuffers are first drained into an array by
 * readRemaining. An instance holds only a charset, which encodeHexBytes uses to turn the hex
 * string into bytes.
 */
package com.velritia.photolab.api.auth;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class HexCodec {

  public static final Charset UTF_8 = StandardCharsets.UTF_8;

  private static final char[] LOWER_DIGITS = new char[]{'0', '1', '2',
          '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
          'f'};

  private static final char[] UPPER_DIGITS = new char[]{'0', '1', '2',
          '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
          'F'};

  private final Charset charset;

  public HexCodec() {
    this.charset = UTF_8;
  }

  public HexCodec(final String charsetName) {
    // Charset.forName throws for an unknown or unsupported name, so a bad name fails here and not
    // during encoding.
    this(Charset.forName(charsetName));
  }

  public HexCodec(final Charset charsetName) {
    this.charset = charsetName;
  }

  public static void encodeHexInto(final byte[] data, final int dataOffset,
                                   final int dataLen, final boolean toLowerCase, final char[] out, final int outOffset) {
    encodeHexLoop(data, dataOffset, dataLen, toLowerCase ? LOWER_DIGITS : UPPER_DIGITS, out, outOffset);
  }

  private static void encodeHexLoop(final byte[] data, final int dataOffset, final int dataLen, final char[] toDigits, final char[] out, final int outOffset) {
    // Writes 2*dataLen chars from outOffset on, so out needs that much room or the loop throws
    // ArrayIndexOutOfBoundsException. Masking before the shift keeps the sign bits out of the
    // index. For example, byte 0xA7 (-89) gives (0xF0 & -89) >>> 4 = 10, which is 'a', and 0x0F &
    // -89 = 7, which is '7'.
    for (int i = dataOffset, j = outOffset; i < dataOffset + dataLen; i++) {
      out[j++] = toDigits[(0xF0 & data[i]) >>> 4];
      out[j++] = toDigits[0x0F & data[i]];
    }
  }

  /**
   * Always uses lower case, and consumes the buffer's remaining bytes.
   */
  public static char[] encodeHexStringBuffer(final ByteBuffer data) {
    return encodeHexBuffer(data, true);
  }

  public static char[] encodeHexBuffer(final ByteBuffer data, final boolean toLowerCase) {
    return encodeHexBufferWith(data, toLowerCase ? LOWER_DIGITS : UPPER_DIGITS);
  }

  protected static char[] encodeHexBufferWith(final ByteBuffer byteBuffer, final char[] toDigits) {
    return encodeHexWith(readRemaining(byteBuffer), toDigits);
  }

  public static char[] encodeHexDefault(final byte[] data) {
    return encodeHexCase(data, true);
  }

  public static char[] encodeHexRange(final byte[] data, final int dataOffset,
                                      final int dataLen, final boolean toLowerCase) {
    // Shifting left by one doubles the length, so 3 bytes get 6 chars.
    final char[] out = new char[dataLen << 1];
    encodeHexLoop(data, dataOffset, dataLen,
            toLowerCase ? LOWER_DIGITS : UPPER_DIGITS, out, 0);
    return out;
  }

  public static char[] encodeHexCase(final byte[] data, final boolean toLowerCase) {
    return encodeHexWith(data, toLowerCase ? LOWER_DIGITS : UPPER_DIGITS);
  }

  protected static char[] encodeHexWith(final byte[] data, final char[] toDigits) {
    final char[] out = new char[data.length << 1];
    encodeHexLoop(data, 0, data.length, toDigits, out, 0);
    return out;
  }

  public static String toHexString(final ByteBuffer data) {
    return new String(encodeHexStringBuffer(data));
  }

  public static String toHexStringCase(final ByteBuffer data, final boolean toLowerCase) {
    return new String(encodeHexBuffer(data, toLowerCase));
  }

  public static String toHexStringDefault(final byte[] data) {
    return new String(encodeHexDefault(data));
  }

  public static String toHexStringBytes(final byte[] data, final boolean toLowerCase) {
    return new String(encodeHexCase(data, toLowerCase));
  }
  /**
   * When the backing array is exactly the remaining length, it is returned without a copy, so
   * writes to the result change the buffer. In either path the buffer's position moves past the
   * bytes read, so a second call sees nothing left.
   */
  private static byte[] readRemaining(final ByteBuffer byteBuffer) {
    final int remaining = byteBuffer.remaining();
    if (byteBuffer.hasArray()) {
      byte[] byteArray = byteBuffer.array();
      if (remaining == byteArray.length) {
        ((Buffer) byteBuffer).position(remaining);
        return byteArray;
      }
    }
    final byte[] buf = new byte[remaining];
    byteBuffer.get(buf);
    return buf;
  }

  /**
   * Always lower-case hex; the charset only decides how those characters become bytes.
   */
  public byte[] encodeHexBytes(final ByteBuffer array) {
    return toHexString(array).getBytes(getCharset());
  }

  public Charset getCharset() {
    return this.charset;
  }

  public String getCharsetName() {
    return this.charset.name();
  }

  @Override
  public String toString() {
    return super.toString() + "[charsetName=" + this.charset + "]";
  }
}
