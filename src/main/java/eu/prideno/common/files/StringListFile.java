package eu.prideno.common.files;

import java.io.File;
import java.io.IOException;

/**
 * A StringList bound to a file: loaded from it when it exists, written back by save().
 */
public class StringListFile extends StringList {
    private final File file;

    public StringListFile(File file) throws IOException {
        this.file = file;
        // A missing file gives an empty list, and save() then creates the file.
        if (file.exists()) {
            loadFromFile(file);
        }
    }

    public void removeByName(String name) {
        // Removes only the first line of that name.
        int i = indexOfName(name);
        if (i >= 0) {
            remove(i);
        }
    }

    public synchronized void save() throws IOException {
        saveToFile(file);
    }
}
