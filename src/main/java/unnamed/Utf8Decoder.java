/*
 * Validates and decodes UTF-8 sequences of two to four bytes, writing UTF-16 chars into a caller's
 * array. The decoding methods throw InvalidProtocolException on malformed input. Four-byte input
 * becomes a surrogate pair.
 */
package unnamed;

/**
 * Decodes multi-byte UTF-8 sequences into UTF-16 chars.
 */
public abstract class Utf8Decoder {

  /**
   * Java bytes are signed, so 0x00-0x7F are exactly the non-negative values.
   */
  public static boolean isAscii(byte b) {
    return b >= 0;
  }

  public static boolean isNotContinuation(byte b) {
    // Continuation bytes 0x80-0xBF are −128 to −65 as signed bytes. Anything above −65, which
    // includes every ASCII byte, is not a continuation byte.
    return b > (byte) 0xbf;
  }

  public static void decodeTwoByte(byte byte1, byte byte2, char[] resultArr, int resultPos)
      throws InvalidProtocolException {
    // Leads below 0xC2 are continuation bytes or the overlong leads 0xC0 and 0xC1. For example,
    // 0xC3 0xA9 decodes to (3 << 6) | 0x29 = 0xE9.
    if (byte1 < (byte) 0xc2 || isNotContinuation(byte2)) {
      throw InvalidProtocolException.invalidUtf8();
    }
    resultArr[resultPos] = (char) (((byte1 & 0x1f) << 6) | (byte2 & 0x3f));
  }

  public static void decodeThreeByte(
      byte byte1, byte byte2, byte byte3, char[] resultArr, int resultPos)
      throws InvalidProtocolException {
    // After 0xE0, a second byte below 0xA0 would be an overlong form. After 0xED, a second byte of
    // 0xA0 or above would encode a surrogate in D800-DFFF.
    if (isNotContinuation(byte2)
        || (byte1 == (byte) 0xe0 && byte2 < (byte) 0xa0)
        || (byte1 == (byte) 0xed && byte2 >= (byte) 0xa0)
        || isNotContinuation(byte3)) {
      throw InvalidProtocolException.invalidUtf8();
    }
    resultArr[resultPos] =
        (char)
            (((byte1 & 0x0f) << 12) | ((byte2 & 0x3f) << 6) | (byte3 & 0x3f));
  }

  public static void decodeFourByte(
      byte byte1, byte byte2, byte byte3, byte byte4, char[] resultArr, int resultPos)
      throws InvalidProtocolException {
    // The shifted sum is non-zero for overlong four-byte forms and for code points above U+10FFFF.
    if (isNotContinuation(byte2)
        || (((byte1 << 28) + (byte2 + 0x70)) >> 30) != 0
        || isNotContinuation(byte3)
        || isNotContinuation(byte4)) {
      throw InvalidProtocolException.invalidUtf8();
    }
    // For U+1F600, cp >>> 10 is 0x7D, giving high surrogate 0xD83D, and cp & 0x3FF is 0x200,
    // giving low surrogate 0xDE00. The offset 0xD7C0 already subtracts 0x10000.
    int codepoint =
        ((byte1 & 0x07) << 18)
            | ((byte2 & 0x3f) << 12)
            | ((byte3 & 0x3f) << 6)
            | (byte4 & 0x3f);
    // surrogate pair for the supplementary code point
    resultArr[resultPos] = (char) ((codepoint >>> 10) + 0xD7C0);
    resultArr[resultPos + 1] = (char) ((codepoint & 0x3ff) + 0xDC00);
  }

}
