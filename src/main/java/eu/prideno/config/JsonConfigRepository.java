/*
 * Caches one config object per class, read with Gson from the JSON file its @ConfigFile names. The
 * object is reloaded whenever that file's modification time differs from the stored one. Both maps
 * are keyed by class and touched only inside the synchronized get, so every caller sees the same
 * instance until a reload replaces it.
 */
package eu.prideno.config;

import eu.prideno.common.logging.Log;
import eu.prideno.utils.GsonUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * Config classes loaded from config/&lt;name&gt;.json, the name given by their @ConfigFile. A missing file gives
 * the class's defaults. A loaded config is kept until its file changes.
 */
public class JsonConfigRepository {

    private static final File CONFIG_DIR = new File("config");

    private static final HashMap<Class<?>, Object> CONFIGS = new HashMap<>();
    private static final HashMap<Class<?>, Long> MODIFIED = new HashMap<>();

    public static synchronized <T> T get(Class<T> cls) {
        ConfigFile name = cls.getAnnotation(ConfigFile.class);
        if (name == null) {
            throw new IllegalArgumentException(cls.getName() + " has no @ConfigFile");
        }
        File file = new File(CONFIG_DIR, name.value() + ".json");
        // lastModified gives 0 for a missing file, so creating or deleting the file also counts as
        // a change.
        long modified = file.lastModified();
        if (!CONFIGS.containsKey(cls) || MODIFIED.get(cls) != modified) {
            String json = "{}";
            if (file.isFile()) {
                try {
                    json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                }
                catch (IOException ex) {
                    Log.warning("Config " + file + " could not be read, defaults are used", ex);
                }
            }
            // Malformed JSON throws from Gson before anything is cached.
            CONFIGS.put(cls, GsonUtils.newGson(false).fromJson(json, cls));
            MODIFIED.put(cls, modified);
        }
        return cls.cast(CONFIGS.get(cls));
    }
}
