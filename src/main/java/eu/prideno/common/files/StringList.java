package eu.prideno.common.files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of text lines; lines of the form name=value can be read and written by name.
 */
public class StringList extends ArrayList<String> {
    /**
     * Used for both loading and saving, so set it before loading a file.
     */
    private Charset charset = StandardCharsets.UTF_8;

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    public int count() {
        return size();
    }

    public List<String> getLines() {
        // Returns the list itself, not a copy, so changes show in both.
        return this;
    }

    /** All lines joined by "\n". */
    public String getText() {
        // No line break follows the last line.
        return String.join("\n", this);
    }

    /** The part of line i before the first '=' (the whole line if it has none). */
    public String getName(int i) {
        String line = get(i);
        // Splits at the first '=', so "a=b=c" has name "a" and value "b=c".
        int eq = line.indexOf('=');
        return eq < 0 ? line : line.substring(0, eq);
    }

    /** The part of line i after the first '=' ("" if it has none). */
    public String getValueFromIndex(int i) {
        String line = get(i);
        int eq = line.indexOf('=');
        return eq < 0 ? "" : line.substring(eq + 1);
    }

    protected int indexOfName(String name) {
        for (int i = 0; i < size(); i++) {
            // A case-sensitive, untrimmed prefix match: "key =1" is not found under "key".
            if (get(i).startsWith(name + "=")) {
                return i;
            }
        }
        return -1;
    }

    /** The value of the first line "name=value", or "" if there is none. */
    public String getValue(String name) {
        int i = indexOfName(name);
        // A missing name and an empty value both give "".
        return i < 0 ? "" : getValueFromIndex(i);
    }

    /** Replaces the line of that name, or appends one. */
    public void setValue(String name, String value) {
        // Only the first line of that name is replaced; later duplicates stay.
        int i = indexOfName(name);
        if (i < 0) {
            add(name + "=" + value);
        } else {
            set(i, name + "=" + value);
        }
    }

    /** Appends the lines of the stream. */
    public void loadFromStream(InputStream is) throws IOException {
        // Adds to the existing lines; readLine drops "\n" and "\r\n" endings.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset));
        String line;
        while ((line = reader.readLine()) != null) {
            add(line);
        }
    }

    public void loadFromFile(File file) throws IOException {
        try (InputStream is = new FileInputStream(file)) {
            loadFromStream(is);
        }
    }

    public void loadFromFile(String fileName) throws IOException {
        loadFromFile(new File(fileName));
    }

    public void saveToFile(File file) throws IOException {
        // Overwrites the file and ends each line with the platform line separator.
        Files.write(file.toPath(), this, charset);
    }

    public void saveToFile(String fileName) throws IOException {
        saveToFile(new File(fileName));
    }
}
