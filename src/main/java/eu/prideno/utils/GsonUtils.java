/*
 * Builds Gson instances that carry a DateTime adapter, and writes objects to pretty JSON files
 * with them; JsonConfigRepository reads with the compact variant.
 */
package eu.prideno.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import eu.prideno.common.data.DateTime;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class GsonUtils {

    /**
     * A Gson that writes DateTime as its text form and reads it back.
     */
    public static Gson newGson(boolean pretty) {
        GsonBuilder builder = new GsonBuilder().registerTypeAdapter(DateTime.class, new TypeAdapter<DateTime>() {
            @Override
            public void write(JsonWriter out, DateTime value) throws IOException {
                // A JSON null is written and read as null rather than being passed to DateTime.
                if (value == null) {
                    out.nullValue();
                } else {
                    out.value(value.toString());
                }
            }

            @Override
            public DateTime read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                // The text goes back through the DateTime(String) constructor, so reading relies
                // on it accepting what toString wrote.
                return new DateTime(in.nextString());
            }
        });
        if (pretty) {
            builder.setPrettyPrinting();
        }
        return builder.create();
    }

    public static void toFile(File file, Object object) throws IOException {
        // getAbsoluteFile gives a bare name such as out.json a parent, the working directory, so
        // its folder is created when missing.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            // mkdirs returns false when the folders already exist, which is not treated as an
            // error here.
            parent.mkdirs();
        }
        // Files.write creates the file or truncates an existing one; the text is UTF-8.
        Files.write(file.toPath(), newGson(true).toJson(object).getBytes(StandardCharsets.UTF_8));
    }

    public static void toFile(String fileName, Object object) throws IOException {
        toFile(new File(fileName), object);
    }
}
