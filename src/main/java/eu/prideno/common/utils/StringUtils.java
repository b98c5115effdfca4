/*
 * Text helpers: hex digests, URL encoding and decoding in UTF-8, prefix and suffix guards, and a
 * character filter; toHex is package-private and also serves PasswordUtils.
 */
package eu.prideno.common.utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

    /** MD5 of the UTF-8 text, as lower-case hex. */
    public static String calculateMD5(String text) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x on a byte gives two lower-case digits and treats the byte as unsigned: 10 gives
            // 0a and -1 gives ff.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static String decodeUrl(String text) {
        // Null passes through as null instead of throwing.
        return text == null ? null : URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    public static String encodeUrl(String text) {
        return text == null ? null : URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    public static String ensureEndsWith(String text, String end) {
        // An empty end always matches, so the text comes back unchanged.
        return text.endsWith(end) ? text : text + end;
    }

    public static String ensureStartsWith(String text, String start) {
        return text.startsWith(start) ? text : start + text;
    }

    /** Keeps ASCII letters, digits and the allowed characters; every other character becomes '_'. */
    public static String sanitizeToAlfanumeric(String text, char... allowed) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Only ASCII ranges are kept, so é becomes _ unless it is listed in allowed; a-b.c
            // with '.' allowed gives a_b.c.
            boolean keep = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
            for (char a : allowed) {
                keep |= c == a;
            }
            sb.append(keep ? c : '_');
        }
        return sb.toString();
    }
}
