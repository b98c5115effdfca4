package eu.prideno.common.files;

import java.io.File;

/**
 * Builds a file path part by part.
 */
public class PathBuilder {
    private File path;

    private PathBuilder(File path) {
        this.path = path;
    }

    /** Starts a relative path (resolved against the working directory). */
    public static PathBuilder start() {
        // The first append then yields a bare relative File; until then toString gives "".
        return new PathBuilder(null);
    }

    public static PathBuilder start(File base) {
        return new PathBuilder(base);
    }

    public static PathBuilder start(String base) {
        return new PathBuilder(new File(base));
    }

    public PathBuilder append(String name) {
        path = path == null ? new File(name) : new File(path, name);
        return this;
    }

    public PathBuilder makeDirs() {
        path.mkdirs();
        return this;
    }

    public File toFile() {
        return path;
    }

    @Override
    public String toString() {
        return path == null ? "" : path.getPath();
    }

    /** The extension of a file name without the dot, "" if it has none. */
    public static String getExtension(String name) {
        // Uses the last dot: "a.tar.gz" gives "gz" and ".profile" gives "profile". Pass a name,
        // not a path whose folders contain dots.
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
