import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public final class StringUtil {

    /**
     * This buffer and matchOffsets are shared by all calls, so replacement must not run on two
     * threads at once.
     */
    private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Holds absolute match offsets. When full, it is grown by doubling and kept for later calls.
     */
    private static int[] matchOffsets = new int[16384];
    private static boolean replaced = false;

    // --- Byte-level string replacement ---

    /**
     * Encodes from/to strings as UTF-8 and delegates to replaceBytePattern.
     * The partialMatch flag is not used; strings longer than the pattern are
     * always searched.
     */
    private static byte[] encodeAndReplace(byte[] data, String from, String to, boolean partialMatch) {
        try {
            return replaceBytePattern(data, from.getBytes("utf-8"), to.getBytes("utf-8"), true);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Replaces all occurrences of numSymbols in the string records of data with
     * numReplaces. Returns data unchanged if it is too short, or null if nothing
     * was replaced or the records could not be parsed.
     */
    public static byte[] replaceInBytes(byte[] data, String numSymbols, String numReplaces) {
        return encodeAndReplace(data, numSymbols, numReplaces, true);
    }

    // --- Text string replacement ---

    /**
     * Replaces all occurrences of from with to in str.
     */
    public static String replaceAllText(String from, String to, String str) {
        if (str == null || from == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        int idx;
        // Each search starts after the previous replacement, so inserted text is never rescanned.
        // Replacing "a" with "aa" stops.
        while (from.length() > 0 && (idx = str.indexOf(from)) != -1) {
            sb.append(str.substring(0, idx)).append(to);
            str = str.substring(idx + from.length());
        }
        sb.append(str);
        return sb.toString();
    }

    // --- Keyword detection in the record table ---
    // The table starts with a 16-bit record count at offset 8; records with
    // tag 1 hold a 16-bit length followed by a UTF-8 string.

    /**
     * Returns true if any string record of data contains one of the keywords,
     * matching case-insensitively. The keywords are lower-cased in place.
     */
    public static boolean containsAnyText(byte[] data, String[] keywords) {
        // Ten bytes are needed to reach the 16-bit record count at offsets 8 and 9.
        if (data.length < 10) {
            return false;
        }
        for (int i = 0; i < keywords.length; ++i) {
            keywords[i] = keywords[i].toLowerCase();
        }
        try {
            int pos = 8;
            int numRecords = (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
            // Starts at 1, so numRecords - 1 entries are walked. Tags 5 and 6 also consume the
            // next index.
            for (int i = 1; i < numRecords; ++i) {
                switch (data[pos]) {
                    case 5:
                    case 6:
                        // Tags 5 and 6 take 9 bytes including the tag byte, tags 7 and 8 take 3,
                        // and other non-string tags take 5.
                        pos += 9;
                        ++i;
                        break;
                    case 7:
                    case 8:
                        pos += 3;
                        break;
                    case 1: {
                        // For tag 1, pos moves past the tag and the length, then past the string
                        // data.
                        ++pos;
                        int strLen = (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
                        byte[] str = new byte[strLen];
                        System.arraycopy(data, pos, str, 0, strLen);
                        // Both the string and the keywords are lower-cased, so the match ignores
                        // case.
                        String s = new String(str, "utf-8").toLowerCase();
                        for (int k = 0; k < keywords.length; ++k) {
                            if (s.indexOf(keywords[k]) != -1) {
                                return true;
                            }
                        }
                        pos += strLen;
                        break;
                    }
                    default:
                        pos += 5;
                        break;
                }
            }
        } catch (Exception e) {
            // A malformed table that runs past the end of data counts as no match.
            return false;
        }
        return false;
    }

    // --- Keyword detection in raw bytes ---

    /**
     * Returns true if any string record of data contains one of the keywords
     * as a raw byte sequence (UTF-8 encoded, exact match).
     */
    public static boolean containsAnyLiteral(byte[] data, String[] keywords) {
        try {
            byte[][] keywordBytes = new byte[keywords.length][];
            for (int i = 0; i < keywords.length; ++i) {
                keywordBytes[i] = keywords[i].getBytes("utf-8");
            }
            return containsAnyBytes(data, keywordBytes);
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }

    private static boolean containsAnyBytes(byte[] data, byte[][] needles) {
        if (data.length < 10) {
            return false;
        }
        try {
            int pos = 8;
            int numRecords = (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
            for (int i = 1; i < numRecords; ++i) {
                int skip;
                switch (data[pos]) {
                    case 5:
                    case 6:
                        skip = 9;
                        ++i;
                        break;
                    case 7:
                    case 8:
                        skip = 3;
                        break;
                    case 1: {
                        ++pos;
                        int strLen = (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
                        byte[] str = new byte[strLen];
                        System.arraycopy(data, pos, str, 0, strLen);
                        // Only whether a match was found matters, not which keyword.
                        int index = StringUtil.indexOfAny(str, needles);
                        if (index != -1) {
                            return true;
                        }
                        skip = strLen;
                        break;
                    }
                    default:
                        skip = 5;
                        break;
                }
                pos += skip;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    private static boolean contains(byte[] data, byte[] pattern) {
        int dataLen = data.length;
        int patternLen = pattern.length;
        // An empty pattern matches any non-empty data. Empty data never matches.
        if (dataLen >= patternLen) {
            block4:
            for (int i = 0; i < dataLen && i <= dataLen - patternLen; ++i) {
                for (int j = 0; j < patternLen; ++j) {
                    if (data[i + j] == pattern[j]) {
                        continue;
                    }
                    continue block4;
                }
                return true;
            }
        }
        return false;
    }

    private static int indexOfAny(byte[] data, byte[][] needles) {
        for (int i = 0; i < needles.length; ++i) {
            if (!contains(data, needles[i])) {
                continue;
            }
            return i;
        }
        return -1;
    }

    // --- Core byte-level pattern replacement ---

    /**
     * Replaces all occurrences of pattern in the string records of data with
     * replacement. Equal-length replacements are written into data in place;
     * otherwise a new array with rewritten records and lengths is built.
     *
     * @param data         the source byte array
     * @param pattern      bytes to find
     * @param replacement  replacement bytes
     * @param partialMatch if false, only strings exactly as long as the
     *                     pattern are searched
     */
    private static byte[] replaceBytePattern(byte[] data, byte[] pattern,
                                             byte[] replacement, boolean partialMatch) {
        boolean sameLen = (pattern.length == replacement.length);
        if (data.length < pattern.length || data.length < 10) {
            return data;
        }
        int patternLen = pattern.length;
        // The flag is reset on every call because it is static.
        replaced = false;
        int prevPos = 0;
        try {
            int pos = 8;
            int numRecords = (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
            for (int i = 1; i < numRecords; ++i) {
                int recLen;
                switch (data[pos]) {
                    case 5:
                    case 6:
                        recLen = 9;
                        ++i;
                        break;
                    case 7:
                    case 8:
                        recLen = 3;
                        break;
                    case 1: {
                        ++pos;
                        recLen = (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
                        // Strings shorter than the pattern cannot match. recLen still skips past
                        // their bytes.
                        if (recLen < patternLen) {
                            break;
                        }
                        if (recLen != patternLen && !partialMatch) {
                            break;
                        }
                        // Same-length replacement rewrites data in place and leaves output unused.
                        // The returned array is data itself.
                        if (sameLen) {
                            if (StringUtil.replaceSameLength(pos, recLen, data, pattern, replacement)) {
                                replaced = true;
                            }
                            break;
                        }
                        byte[] newString = StringUtil.replaceAllOccurrences(pos, recLen, data, pattern, replacement);
                        if (newString != null) {
                            // Copy everything up to this record's length field, then the new record.
                            output.write(data, prevPos, pos - 2 - prevPos);
                            int newLen = newString.length;
                            // The new length is written as two bytes, high then low, matching the
                            // 16-bit read above.
                            output.write(newLen >> 8);
                            output.write(newLen);
                            output.write(newString);
                            // The old string is skipped, so the next copy resumes right after it.
                            prevPos = pos + recLen;
                            replaced = true;
                        }
                        break;
                    }
                    default:
                        recLen = 5;
                        break;
                }
                pos += recLen;
            }
        } catch (Exception e) {
            // Any partial output is cleared so it cannot leak into the next call.
            output.reset();
            return null;
        }
        if (!replaced) {
            return null;
        }
        if (!sameLen) {
            // Copies the tail after the last rewritten record, then clears output for reuse.
            output.write(data, prevPos, data.length - prevPos);
            data = output.toByteArray();
            output.reset();
        }
        return data;
    }

    /**
     * Overwrites every occurrence of needle in buf[bufOff..bufOff+bufLen) with
     * replacement, which has the same length. Returns true if anything matched.
     */
    private static boolean replaceSameLength(int bufOff, int bufLen, byte[] buf,
                                             byte[] needle, byte[] replacement) {
        int needleLen = needle.length;
        boolean found = false;
        if (bufLen >= needleLen) {
            int maxCheck = bufOff + bufLen - needleLen + 1;
            // After a match, scanning continues past the bytes just rewritten, so matches never
            // overlap, as in replaceAllOccurrences.
            for (int i = bufOff; i < maxCheck; ++i) {
                int j = 0;
                while (j < needleLen && buf[i + j] == needle[j]) {
                    ++j;
                }
                if (j == needleLen) {
                    found = true;
                    System.arraycopy(replacement, 0, buf, i, needleLen);
                    i += needleLen - 1;
                }
            }
        }
        return found;
    }

    /**
     * Returns a copy of buf[bufOff..bufOff+bufLen) with all non-overlapping
     * occurrences of needle replaced, or null if there were none.
     */
    private static byte[] replaceAllOccurrences(int bufOff, int bufLen, byte[] buf,
                                                byte[] needle, byte[] replacement) {
        int needleLen = needle.length;
        int matchCount = 0;
        int[] offsets = matchOffsets;
        if (needleLen > 0 && bufLen >= needleLen) {
            int maxCheck = bufOff + bufLen - needleLen + 1;
            int capacity = offsets.length;
            int i = bufOff;
            while (i < maxCheck) {
                boolean match = true;
                for (int j = 0; j < needleLen; ++j) {
                    if (buf[i + j] == needle[j]) {
                        continue;
                    }
                    match = false;
                    break;
                }
                if (match) {
                    offsets[matchCount++] = i;
                    // Together with ++i, this moves past the whole match, so matches never
                    // overlap. For example, "aaa" with needle "aa" matches once, at offset 0.
                    i += needleLen - 1;
                    if (matchCount == capacity) {
                        int[] grown = new int[capacity << 1];
                        System.arraycopy(matchOffsets, 0, grown, 0, capacity);
                        offsets = grown;
                        matchOffsets = grown;
                        capacity = offsets.length;
                    }
                }
                ++i;
            }
        }
        byte[] result = null;
        if (matchCount > 0) {
            int replacementLen = replacement.length;
            // For example, with bufLen 10, needle 2, replacement 5 and 3 matches, the size is 10 +
            // 3 * 3 = 19.
            result = new byte[bufLen + (replacementLen - needleLen) * matchCount];
            int outPos = 0;
            // Offsets are absolute positions in buf, so copying starts at bufOff, not 0.
            int inPos = bufOff;
            for (int i = 0; i < matchCount; ++i) {
                int matchPos = offsets[i];
                if (matchPos > inPos) {
                    int copyLen = matchPos - inPos;
                    System.arraycopy(buf, inPos, result, outPos, copyLen);
                    outPos += copyLen;
                }
                System.arraycopy(replacement, 0, result, outPos, replacementLen);
                outPos += replacementLen;
                inPos = matchPos + needleLen;
            }
            if (inPos < bufOff + bufLen) {
                System.arraycopy(buf, inPos, result, outPos, bufOff + bufLen - inPos);
            }
        }
        return result;
    }
}
