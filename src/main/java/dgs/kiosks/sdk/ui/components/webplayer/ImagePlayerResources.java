/*
 * Holds a process-wide list of images that players fetch by index, wrapping around the list; add
 * and get share the class lock.
 */
package dgs.kiosks.sdk.ui.components.webplayer;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class ImagePlayerResources {
    private static final ArrayList<BufferedImage> images = new ArrayList<>();

    public static synchronized void add(BufferedImage image) {
        images.add(image);
    }

    /**
     * E.g. index 5 with three images returns the one at position 2; an empty list returns null.
     */
    public static synchronized BufferedImage get(long index) {
        if (images.isEmpty()) return null;
        // -- cycle - multiple image rotation
        return images.get((int) (index % images.size()));
    }

}
