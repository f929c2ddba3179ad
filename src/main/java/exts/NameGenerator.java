/*
 * Builds short random names from five character tables read from resources plus the built-in
 * AGE_CHARS. generate picks a sex, then optionally a two-char prefix or suffix, an age char, one
 * or two base chars and a trailing two-char suffix. Each of these is gated by a bit of a fresh
 * random number. The other two methods make digit strings from GameUtil.randomRange.
 */
package exts;

import engine.GameUtil;

// Random name generator
public final class NameGenerator {

    public static final char[] AGE_CHARS = {'\u5927', '\u5c0f', '\u8001', '\u5c11', '\u963f'};

    public char[][] wordParts = new char[6][];
    /**
     * Entry counts. Tables 0, 2 and 4 store two-char pairs back to back, so their count is half
     * the char length, e.g. 10 chars give 5 pairs.
     */
    public int[] partLengths = new int[6];

    public NameGenerator() {
        wordParts[0] = GameUtil.readResourceChars("/txt/qianzhui.txt"); // prefix
        wordParts[1] = GameUtil.readResourceChars("/txt/nandanzi.txt"); // male single
        wordParts[2] = GameUtil.readResourceChars("/txt/nanhouzhui.txt"); // male suffix
        wordParts[3] = GameUtil.readResourceChars("/txt/nvdanzi.txt"); // female single
        wordParts[4] = GameUtil.readResourceChars("/txt/nvhouzhui.txt"); // female suffix
        wordParts[5] = new char[5];
        System.arraycopy(AGE_CHARS, 0, wordParts[5], 0, 5);
        partLengths[0] = wordParts[0].length >> 1;
        partLengths[1] = wordParts[1].length;
        partLengths[2] = wordParts[2].length >> 1;
        partLengths[3] = wordParts[3].length;
        partLengths[4] = wordParts[4].length >> 1;
        partLengths[5] = 5;
    }

    // type: 0 male, 1 female, higher picks one at random; doubled forces a two-char part when no prefix is chosen
    public final String generate(byte type, boolean doubled) {
        char[] buffer = new char[6];
        if (type > 1) {
            type = (byte) (nextRandom() & 1);
        }
        // 1 picks the male tables (1 and 2) and 3 the female ones (3 and 4); baseTable + 1 is always
        // the matching suffix table.
        byte baseTable = (byte) (type == 0 ? 1 : 3);
        int length = 0;

        if ((nextRandom() & 1) > 0) { // two-char prefix
            // r % pairs picks a pair and << 1 turns it into the even index of that pair's first
            // char; with 5 pairs and r = 7, idx is 4. Every table must be non-empty, or % throws
            // ArithmeticException.
            int idx = (nextRandom() % partLengths[0]) << 1;
            buffer[length++] = wordParts[0][idx];
            buffer[length++] = wordParts[0][idx + 1];
        } else if ((nextRandom() & 64) > 0 || doubled) {
            int idx = (nextRandom() % partLengths[baseTable + 1]) << 1;
            buffer[length++] = wordParts[baseTable + 1][idx];
            buffer[length++] = wordParts[baseTable + 1][idx + 1];
        }

        // The length guards cap the name at 5 chars in the 6-char buffer. With a prefix the most
        // is prefix, age and base (4); without one, it is age, two base chars and the suffix (5).
        if (length < 3 && (nextRandom() & 16) > 0) { // age char
            int idx = nextRandom() % partLengths[5];
            buffer[length++] = wordParts[5][idx];
        }

        int idx = nextRandom() % partLengths[baseTable]; // base char
        buffer[length++] = wordParts[baseTable][idx];

        if (length < 4 && (nextRandom() & 16) > 0) { // extra base char
            idx = nextRandom() % partLengths[baseTable];
            buffer[length++] = wordParts[baseTable][idx];
        }

        if (length < 4 && (nextRandom() & 32768) > 0) { // two-char suffix
            idx = (nextRandom() % partLengths[baseTable + 1]) << 1;
            buffer[length++] = wordParts[baseTable + 1][idx];
            buffer[length++] = wordParts[baseTable + 1][idx + 1];
        }

        StringBuffer result = new StringBuffer();
        // Stops at the first unused slot, which still holds the array default of zero.
        for (int i = 0; i < 6; i++) {
            char ch;
            if ((ch = buffer[i]) <= 0) {
                break;
            }
            result.append(ch);
        }
        System.gc();
        return result.toString();
    }

    public final String randomSixDigits() {
        return Integer.toString(GameUtil.randomRange(100000, 999999));
    }

    /**
     * Emits 1 to 4 repeated digit pairs; e.g. count 2 with digits 3 then 8 gives "3388".
     */
    public final String randomDoubledDigits() {
        StringBuffer result = new StringBuffer();
        int count = GameUtil.randomRange(1, 4);
        for (int i = 0; i < count; i++) {
            int digit = GameUtil.randomRange(0, 9);
            result.append(digit).append(digit);
        }
        return result.toString();
    }

    private int nextRandom() {
        return GameUtil.randomRange(0, 999999);
    }
}
