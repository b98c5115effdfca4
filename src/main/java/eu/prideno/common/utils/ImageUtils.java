package eu.prideno.common.utils;

import java.awt.Image;
import java.awt.Toolkit;

public class ImageUtils {

    /** The image in the file; it loads when first drawn or wrapped in an ImageIcon. */
    public static Image loadFromFile(String fileName) {
        // A missing or unreadable file raises nothing here; the failure shows only when loading.
        return Toolkit.getDefaultToolkit().createImage(fileName);
    }
}
