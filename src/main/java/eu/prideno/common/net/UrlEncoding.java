package eu.prideno.common.net;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class UrlEncoding {

    /** Decodes URL-encoded UTF-8 text ('+' is a space). */
    public static String decode(String text) {
        // A malformed %-escape throws IllegalArgumentException.
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
