/*
 * Text helpers: copying to the clipboard, counting words, light email checks, random alphanumeric
 * strings, and code point tests by Unicode range. count calls isLatinChar, isRussianChar and
 * isEmojiChar to decide whether to count words separated by whitespace or to fall back to the raw
 * UTF-16 length.
 */
package com.velsadex.slib.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

import java.util.Random;

public class SText {
    private static final String TAG = "SText";
    private static final boolean DEBUG = false;

    /**
     * Pool of 62 ASCII letters and digits used by getRandomString.
     */
    private static final String CHAR_LIST = "zxcvbnmlkjhgfdsaqwertyuiopQWERTYUIOPASDFGHJKLZXCVBNM1234567890";

    public static void setClipboard(Context context, String text) {
        if (context == null) {
            return;
        }

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }

        // The clip carries the fixed label "Copy"; a null text is passed through to ClipData
        // unchanged.
        ClipData clip = ClipData.newPlainText("Copy", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * For text made only of accepted code points, returns the number of runs of non-whitespace, so
     * "hi  there" gives 2. If any other code point appears, returns the UTF-16 length instead.
     * Null or empty text gives 0.
     */
    public static int count(final String text) {
        if (text != null) {
            if (!text.isEmpty()) {
                log("LENGTH " + text.length());
                log("codePointCount " + text.codePointCount(0, text.length()));

                int num = 0;
                int count = 0;
                boolean foundSep = false;

                for (int i = 0; i < text.length(); ) {
                    final int c = text.codePointAt(i);
                    log("[" + i + "] " + c);
                    if (isLatinChar(c) || isRussianChar(c) || isEmojiChar(c)) {
                        if (Character.isWhitespace(c)) {
                            if (num > 0) {
                                ++count;
                            }
                            foundSep = true;
                            num = 0;
                        } else {
                            foundSep = false;
                            ++num;
                        }
                        // Moves by one or two chars so that a surrogate pair counts as a single
                        // code point.
                        i += Character.charCount(c);
                    } else {
                        count = text.length();
                        break;
                    }
                }

                if (num > 0) {
                    ++count;
                }

                if (count == 0 && foundSep) {
                    //text of whitespace only counts as one
                    count = 1;
                }
                log("COUNT " + count);

                return count;
            }
        }

        return 0;
    }

    public static boolean validEmailAddr(final String addr) {
        boolean valid = false;

        if (addr != null) {
            if (!addr.isEmpty()) {
                final String val = addr.trim();
                int i = val.indexOf('@');
                int j = val.lastIndexOf('@');
                boolean seperated = (j >= 0 && j == i);
                boolean spaced = (val.indexOf(' ') >= 0);
                valid = seperated && !spaced;
            }
        }

        return valid;
    }

    public static String getNameFromEmailAddr(final String addr) {
        String name = "";

        if (addr != null && !addr.isEmpty()) {
            int pos = addr.indexOf("@");
            if (pos <= 0) {
                return name;
            }

            name = addr.substring(0, pos);
        }

        return name;
    }

    /**
     * A length of zero or less gives an empty string.
     */
    public static String getRandomString(int length) {
        Random randomNum = new Random();
        StringBuilder buffer = new StringBuilder();
        int i = 0;
        while (i < length) {
            int random = randomNum.nextInt(CHAR_LIST.length());
            buffer.append(CHAR_LIST.charAt(random));
            i++;
        }
        return buffer.toString();
    }

    public static boolean isEmojiChar(final int codePoint) {
        boolean ret = false;
        // Shifting out the low 8 bits turns each case into a block of 256 code points: U+1F600 >>
        // 8 is 0x1F6, which is listed.
        switch (codePoint >> 8) {
            case 0x20:
            case 0x21:
            case 0x23:
            case 0x25:
            case 0x27:
            case 0x29:
            case 0x2B:
            case 0x1F0:
            case 0x1F1:
            case 0x1F3:
            case 0x1F4:
            case 0x1F5:
            case 0x1F6:
            case 0x1F9:
            case 0x1FA:
                ret = true;
                break;
        }

        return ret;
    }

    /**
     * Accepts every code point up to 255, which includes ASCII control characters and spaces.
     */
    public static boolean isLatinChar(final int codePoint) {
        int upperBound = 255;
        if (codePoint <= upperBound) {
            return true;
        }

        return false;
    }

    public static boolean isRussianChar(final int codePoint) {
        int prefix = 1024;
        // The mask keeps bits 8 to 15, so 0x0416 & 0xFF00 = 0x0400 = 1024 matches.
        if ((codePoint & 0xff00) == prefix) {
            return true;
        }

        return false;
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
