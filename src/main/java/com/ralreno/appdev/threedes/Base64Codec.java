/*
 * Standard Base64 encoding and decoding of byte arrays with '=' padding. encode emits four
 * characters for every three input bytes and adds a space after every 60 output characters. decode
 * skips such whitespace between four-character groups, so its own output decodes back to the same
 * bytes.
 */
package com.ralreno.appdev.threedes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64Codec {
    private static final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();


    /**
     * 编码
     */
    public static String encode(byte[] in) {
        int iLen = in.length;
        StringBuffer out = new StringBuffer(iLen * 3 / 2);

        int i = 0;
        int interval = 0;
        // interval is the last index where a full three-byte group starts, so after the loop 0, 1
        // or 2 bytes remain. For example, 5 bytes leave i at 3, which is interval + 1, with two
        // bytes left.
        for (i = 0, interval = iLen - 3; i <= interval; ) {
            // Packs three bytes into 24 bits and splits them into four 6-bit alphabet indices; &
            // 0xFF stops negative bytes from sign-extending.
            int ip = (in[i] & 0xFF) << 16 | (in[i + 1] & 0xFF) << 8
                    | (in[i + 2] & 0xFF);
            char c0 = alphabet[ip >> 18 & 0x3f];
            char c1 = alphabet[ip >> 12 & 0x3f];
            char c2 = alphabet[ip >> 6 & 0x3f];
            char c3 = alphabet[ip & 0x3f];
            out.append(c0);
            out.append(c1);
            out.append(c2);
            out.append(c3);
            i += 3;
            // 每15组（45字节）插入一个空格
            if ((i % 45) == 0) {
                out.append(" ");
            }
        }
        // Two bytes left give three characters plus "=", and one byte left gives two characters
        // plus "=="; an empty input takes neither branch and yields an empty string.
        if (i == interval + 1) {
            // data must be read in sets of 3 bytes
            int ip = (in[i] & 0xFF) << 16 | (in[i + 1] & 0xFF) << 8;
            out.append(alphabet[ip >> 18 & 0x3f]);
            out.append(alphabet[ip >> 12 & 0x3f]);
            out.append(alphabet[ip >> 6 & 0x3f]);
            out.append("=");
        } else if (i == interval + 2) {
            // data must be read in sets of 3 bytes
            int ip = (in[i] & 0xFF) << 16;
            out.append(alphabet[ip >> 18 & 0x3f]);
            out.append(alphabet[ip >> 12 & 0x3f]);
            out.append("==");
        }
        return out.toString();
    }


    /**
     * 解码
     */
    private static int decodeChar(char c) {
        // Maps a character to its 6-bit value; '=' counts as 0 so padding adds no bits, and any
        // character outside the alphabet throws RuntimeException.
        if (c >= 'A' && c <= 'Z')
            return c - 'A';
        if (c >= 'a' && c <= 'z')
            return c - 'a' + 26;
        if (c >= '0' && c <= '9')
            return c - '0' + 26 + 26;
        switch (c) {
            case '+':
                return 62;
            case '/':
                return 63;
            case '=':
                return 0;
            default:
                throw new RuntimeException("unexpected code: " + c);
        }
    }

    public static byte[] decode(String value) {

        // Collects the output in memory; an IOException is rethrown unchecked, so callers handle
        // no checked exception.
        ByteArrayOutputStream bops = new ByteArrayOutputStream();
        try {
            decodeTo(value, bops);
        } catch (IOException e) {
            // This shouldn't happen, because we're writing to a byte array.
            // But to be on the safe side, rethrow as a RuntimeException;
            throw new RuntimeException();
        }

        byte[] decoded = bops.toByteArray();
        try {
            bops.close();
        } catch (IOException e) {
            System.err.println("Error while decoding BASE64: " + e.toString());
        }
        return decoded;
    }

    private static void decodeTo(String s, OutputStream out)
            throws IOException {
        int shift = 18;
        int i = 0;
        int length = s.length();
        while (i < length) {
            // Whitespace, meaning any char up to space, is skipped only before a group, not inside
            // one; if fewer than four characters follow, charAt throws
            // StringIndexOutOfBoundsException.
            while (i < length && s.charAt(i) <= ' ')
                i++;
            if (i == length)
                break;
            // Rebuilds 24 bits from four 6-bit values: "TWE=" gives 19, 22, 4 and 0, that is
            // 5071104, which writes 0x4D and 0x61 and then stops at the '='.
            int tri = (decodeChar(s.charAt(i)) << shift)
                    + (decodeChar(s.charAt(i + 1)) << (shift - 6))
                    + (decodeChar(s.charAt(i + 2)) << (shift - 12))
                    + (decodeChar(s.charAt(i + 3)));
            out.write((tri >> 16) & 0xFF);
            // A '=' in the third or fourth place ends decoding, so anything after the first padded
            // group is ignored.
            if (s.charAt(i + 2) == '=')
                break;
            out.write((tri >> 8) & 0xFF);
            if (s.charAt(i + 3) == '=')
                break;
            out.write((tri) & 0xFF);
            i += 4;
        }
    }

}
