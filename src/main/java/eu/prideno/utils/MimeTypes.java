package eu.prideno.utils;

import java.net.URLConnection;

public class MimeTypes {

    /**
     * The MIME type by the file name's extension, or null when it is not known.
     */
    public static String getMimeType(String fileName) {
        // Looks only at the name, never the contents: "a.png" gives image/png.
        return URLConnection.guessContentTypeFromName(fileName);
    }
}
