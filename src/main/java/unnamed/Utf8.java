/*
 * UTF-8 helpers that encode UTF-16 text into a byte array, compute the encoded length without
 * writing, pack an incomplete multibyte sequence into an int and check byte ranges through a
 * shared BytesMatcher. Encoding and length counting both throw UnpairedSurrogateException on a
 * lone surrogate.
 */
package unnamed;

public abstract class Utf8 {

    public static final BytesMatcher processor;

    static {
        if (MemoryUtil.hasArrayAccess() && MemoryUtil.hasBufferAccess()) {
            int version = ProcessorConfig.version;
        }
        // The matcher is a SafeUtf8Processor whatever the memory-access checks above report.
        processor = new SafeUtf8Processor();
    }

    public static int partialState(byte[] sequence, int limit, int num) {
        // num - limit counts the bytes that follow the lead byte at limit - 1, from 0 to 2. Any
        // other count throws AssertionError.
        int remainingBytes = num - limit;
        int firstByte = sequence[limit - 1];

        switch (remainingBytes) {
            case 0:
                // Bytes are signed: a lead byte above -12 or a continuation byte above -65 is
                // rejected with -1.
                if (firstByte > -12) {
                    return -1;
                }
                break;
            case 1:
                int secondByte = sequence[limit];
                if (firstByte > -12 || secondByte > -65) {
                    return -1;
                }
                // Example: bytes -16 and -112 give -16 ^ -28672 = 28656.
                return firstByte ^ secondByte << 8;
            case 2:
                secondByte = sequence[limit];
                int thirdByte = sequence[limit + 1];
                if (firstByte > -12 || secondByte > -65 || thirdByte > -65) {
                    return -1;
                }
                return firstByte ^ secondByte << 8 ^ thirdByte << 16;
            default:
                throw new AssertionError();
        }
        return firstByte;
    }

    /**
     * Writes from utf8Index up to utf8Index + utf8Length and returns the index just past the last
     * byte written, not a byte count.
     */
    public static int encodeUtf8(CharSequence utf16Str, byte[] utf8Str, int utf8Index, int utf8Length) {
        int utf16StrLen = utf16Str.length();
        int utf16Index = 0;
        int utf8Limit = utf8Index + utf8Length;
        // ASCII prefix is copied byte for byte
        for (; utf16Index < utf16StrLen && utf16Index + utf8Index < utf8Limit; ++utf16Index) {
            char c = utf16Str.charAt(utf16Index);
            if (c >= 128) {
                break;
            }
            utf8Str[utf8Index + utf16Index] = (byte) c;
        }
        if (utf16Index == utf16StrLen) {
            return utf8Index + utf16StrLen;
        }
        int out = utf8Index + utf16Index;
        for (; utf16Index < utf16StrLen; ++utf16Index) {
            char c = utf16Str.charAt(utf16Index);
            if (c < 128 && out < utf8Limit) {
                utf8Str[out++] = (byte) c;
            } else if (c < 2048 && out <= utf8Limit - 2) {
                // The byte cast keeps only the low eight bits, so 960 | c >>> 6 forms a 110xxxxx
                // lead byte; 'é' (233) becomes 0xC3 0xA9.
                utf8Str[out++] = (byte) (960 | c >>> 6);
                utf8Str[out++] = (byte) (128 | c & 63);
            } else if ((c < '\ud800' || c > '\udfff') && out <= utf8Limit - 3) {
                utf8Str[out++] = (byte) (480 | c >>> 12);
                utf8Str[out++] = (byte) (128 | c >>> 6 & 63);
                utf8Str[out++] = (byte) (128 | c & 63);
            } else if (out <= utf8Limit - 4) {
                int next = utf16Index + 1;
                if (next != utf16Str.length()) {
                    char low = utf16Str.charAt(next);
                    if (Character.isSurrogatePair(c, low)) {
                        int codePoint = Character.toCodePoint(c, low);
                        utf8Str[out++] = (byte) (240 | codePoint >>> 18);
                        utf8Str[out++] = (byte) (128 | codePoint >>> 12 & 63);
                        utf8Str[out++] = (byte) (128 | codePoint >>> 6 & 63);
                        utf8Str[out++] = (byte) (128 | codePoint & 63);
                        // A valid pair uses two chars, so the index skips the low surrogate.
                        utf16Index = next;
                        continue;
                    }
                    utf16Index = next;
                }
                throw new UnpairedSurrogateException(utf16Index - 1, utf16StrLen);
            } else {
                // This branch runs when the output has no room: a lone surrogate still reports
                // UnpairedSurrogateException, and anything else throws
                // ArrayIndexOutOfBoundsException.
                if (c >= '\ud800' && c <= '\udfff' && (utf16Index + 1 == utf16Str.length() || !Character.isSurrogatePair(c, utf16Str.charAt(utf16Index + 1)))) {
                    throw new UnpairedSurrogateException(utf16Index, utf16StrLen);
                }

                throw new ArrayIndexOutOfBoundsException("Failed writing " + c + " at index " + out);
            }
        }

        return out;
    }

    public static int encodedLength(CharSequence sequence) {
        int utf16Length = sequence.length();
        int extra = 0;

        int index;
        for (index = 0; index < utf16Length && sequence.charAt(index) < 128; ++index) {
        }

        // Counting starts at one byte per char and adds the extras; (127 - c) >>> 31 is 1 for c
        // above 127 and 0 otherwise.
        int charNum = utf16Length;

        while (index < utf16Length) {
            char c = sequence.charAt(index);
            if (c < 2048) {
                charNum += 127 - c >>> 31;
                ++index;
                continue;
            }
            // Once a char of 2048 or more appears, the rest of the text is counted here.
            // Three-byte chars add 2, and a high surrogate adds 2 with its low half skipped,
            // giving four bytes per pair.
            int length = sequence.length();
            for (; index < length; ++index) {
                char next = sequence.charAt(index);
                if (next < 2048) {
                    extra += 127 - next >>> 31;
                } else {
                    extra += 2;
                    if ('\ud800' <= next && next <= '\udfff') {
                        // A codePointAt below 65536 means no valid pair starts at this index.
                        if (Character.codePointAt(sequence, index) < 65536) {
                            throw new UnpairedSurrogateException(index, length);
                        }
                        ++index;
                    }
                }
            }
            // Example: "aé€" counts 3 + 1 + 2 = 6 bytes.
            charNum += extra;
            break;
        }

        // A total below the char count means the int overflowed; the message adds 2^32 to report
        // the true length.
        if (charNum < utf16Length) {
            String byteStr = "UTF-8 length does not fit in int: " + ((long) charNum + 4294967296L);
            throw new IllegalArgumentException(byteStr);
        } else {
            return charNum;
        }
    }

    public static boolean isValidUtf8(byte[] bytes) {
        return Utf8.processor.matches(bytes, 0, bytes.length);
    }

    public static boolean isValidUtf8Range(byte[] bytes, int start, int end) {
        return processor.matches(bytes, start, end);
    }
}
