package dgs.kiosks.sdk.utils;

import java.io.File;

/**
 * One item of the media feed: the local file and its count (seconds for an image, plays for a video).
 */
public class MediaFile {
    private final File file;
    /**
     * Read as seconds or plays depending on the media type. It is not checked, so zero or a
     * negative value is kept as given.
     */
    private final int repeats;

    public MediaFile(File file, int repeats) {
        this.file = file;
        this.repeats = repeats;
    }

    public File getFile() {
        return file;
    }

    public int getRepeats() {
        return repeats;
    }
}
