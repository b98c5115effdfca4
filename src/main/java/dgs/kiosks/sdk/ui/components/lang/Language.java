/*
 * Keeps a process-wide registry of translations, one Language per .lang file in a directory, and
 * resolves text against the active one. start records the directory and calls reload, which parses
 * each file into a key map and picks the active language. The get methods build keys from a page's
 * class name and an id, and fall back to the caller's default text. start must run first, because
 * reload and getLanguages use the list it creates.
 */
package dgs.kiosks.sdk.ui.components.lang;

import dgs.kiosks.sdk.ui.components.ITranslatable;
import dgs.kiosks.sdk.ui.components.RaspuiPage;

import eu.prideno.common.files.StringList;
import eu.prideno.common.logging.Log;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Informacje o bieżącym zestawie językowym programu, dla systemu wielojęzyczności.
 */
public class Language {
    /**
     * Stays null until start runs, which is what isLanguageSupported reports.
     */
    static ArrayList<Language> languages = null;
    static Language activeLanguage = null;
    static File langDir = null;
    static boolean logUnsupported = false;
    /**
     * Replaced by default.language from default.cfg when reload has no previous choice to restore.
     */
    static String defaultLanguage = "pl";

    /**
     * Any IOException from the first reload is rethrown unchecked, so a bad language directory
     * fails at startup.
     */
    public static void start(File langDir, boolean logUnsupported) {
        try {
            Language.langDir = langDir;
            languages = new ArrayList<>();
            Language.logUnsupported = logUnsupported;
            reload();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean hasNonDefault() {
        if ((languages != null) && !languages.isEmpty()) {
            if (languages.size() > 1) {
                return true;
            } else {
                Language soleLanguage = languages.get(0);
                // Example: a single en.lang with default pl gives true, and a single pl.lang gives
                // false.
                return  ((soleLanguage != null) && !Objects.equals(soleLanguage.getCode(), defaultLanguage)); // the first (and only) available language is NOT the default one
            }
        }
        return false;
    }
    public static boolean hasMany() {
        if ((languages != null) && !languages.isEmpty()) {
            return languages.size() > 1;
        }
        return false;
    }


    public static boolean isLanguageSupported() {
        return languages != null;
    }

    public static void switchToDefaultLang() {
        switchTo(defaultLanguage);
    }

    public static void switchTo(String languageCode) {
        if (languages == null) {
            Log.warning("Languages not defined");
            return;
        }
        // Codes match ignoring case, and with no match the active language stays as it was. If
        // several codes match, the last one wins, because the loop does not stop.
        for (Language lang : languages)
            if (lang.code.equalsIgnoreCase(languageCode)) {
                activeLanguage = lang;
            }
    }

    public static List<Language> getLanguages() {
        // Returns a new list sorted by code ignoring case, so the registry's own order is left as
        // it is.
        return languages.stream().sorted((o1, o2) -> o1.code.compareToIgnoreCase(o2.code)).collect(Collectors.toList());
    }

    public static void reload() throws IOException {
        languages.clear();
        String active = "";
        if (activeLanguage!=null)
            active = activeLanguage.code;
        // If the remembered code no longer has a file, no language stays active after the rescan.
        activeLanguage = null;
        if (langDir == null)
            return;
        if (!langDir.exists())
            return;
        for (File langFile : langDir.listFiles((f) -> f.getName().endsWith(".lang"))) {
            // The code is the file name without .lang, e.g. en.lang gives en.
            Language language = new Language(langFile.getName().replace(".lang", ""), langFile);
            language.load();
            languages.add(language);
        }
       // A remembered choice takes precedence, and only on a first load is default.cfg consulted;
       // an empty value there leaves no language active.
       if (!active.isEmpty()) switchTo(active); else {
           File defFile = new File(langDir, "default.cfg");
           if (defFile.exists()) {
               StringList sl = new StringList();
               sl.loadFromFile(defFile);
               defaultLanguage = sl.getValue("default.language");
               if (!defaultLanguage.isEmpty()) switchTo(defaultLanguage);
           } else switchTo(defaultLanguage);
       }

    }

    /**
     * @param id           - identyfikator tekstu
     * @param defaultValue - wartosc domyslna
     * @return tlumaczenie w aktywnym jezyku lub wartosc domyslna
     */
    public static String get(String id, String defaultValue) {
        if (activeLanguage == null)
            return defaultValue;
        return activeLanguage.getValue(id, defaultValue);
    }

    /**
     * Pobiera tłumaczenie dla komponentu, według jego nazwy i strony, na której się znajduje.
     * Jeśli komponent implementuje interfejs {@link ITranslatable}, jego tekst posłuży jako wartość domyślna.
     *
     * @param component komponent źródłowy
     * @return przetłumaczony ciąg znaków
     */
    public static String get(Component component) {
        if (component == null)
            return "";
        // Climbs the parent chain to the nearest RaspuiPage; with none, c ends as null and the key
        // prefix becomes root.
        Component c = component;
        while ((c != null) && !(c instanceof RaspuiPage)) c = c.getParent();
        String value = "";
        if (component instanceof ITranslatable t)
            value = t.getText();
        // The key is the page class's canonical name, a colon and the component name, e.g.
        // a.b.MainPage:okButton; the component's own text is the fallback.
        return internalGet(c, component.getName(), value);
    }

    /**
     * @param page         - strona, na ktorej by dzialalo tlumaczenie
     * @param text         - tekst, ktory przetlumaczyc
     * @param defaultValue - wartosc domyslna
     * @return pobiera dla konkretnej strony tlumaczenie
     */
    public static String get(Component page, String text, String defaultValue) {
        String parentClass;
        if (page != null)
            parentClass = page.getClass().getCanonicalName();
        else
            parentClass = "root";
        // Unlike get(Component), this uses the given component's own class without searching for
        // its page, e.g. root:text[Hello] when page is null.
        return get(parentClass + ":text[" + text + "]", defaultValue);
    }

    private static String internalGet(Component page, String id, String defaultValue) {
        String parentClass;
        if (page != null)
            parentClass = page.getClass().getCanonicalName();
        else
            parentClass = "root";
        return get(parentClass + ":" + id, defaultValue);
    }


    //object
    String code, name, keyboardImpl, imagePath;
    ImageIcon loadedImage;
    File file;

    HashMap<String, String> map = new HashMap<>();
    StringList unsupported = new StringList();

    private Language(String code, File file) {
        this.code = code;
        this.file = file;
    }

    private String getValue(String key, String currentValue) {
        String r = map.get(key);
        if (r == null) {
            if (logUnsupported)
                if (!unsupported.getValue(key).equals(currentValue)) {
                    unsupported.setValue(key, currentValue);
                    try {
                        unsupported.saveToFile(file.getAbsolutePath() + ".unsupported");
                    } catch (IOException e) {

                    }
                }
            return currentValue;
        }
        return r;
    }

    Charset charset = Charset.forName("utf-8");

    private void load() throws IOException {
        StringList txt = new StringList();
        txt.setCharset(charset);
        txt.loadFromFile(file);

        for (int i = 0; i < txt.count(); i++) {
            String s = txt.get(i);
            // Only lines that contain = and do not start with ; after trimming become entries, and
            // a later duplicate key overwrites an earlier one.
            if (s.contains("=") && !s.trim().startsWith(";")) {
                String key = txt.getName(i);
                try {
                    // Java escapes in values are decoded, so a backslash followed by n becomes a
                    // newline; if decoding throws, the raw text is kept.
                    map.put(key, StringEscapeUtils.unescapeJava(txt.getValueFromIndex(i)));
                } catch (Exception ex) {
                    Log.warning("Error while parsing language key in file: " + file.getAbsolutePath() + ". Key: " + ex.getMessage());
                    map.put(key, txt.getValueFromIndex(i));
                }
            }
        }

        // These are read through getValue after the map is filled, so missing metadata keys fall
        // back to defaults and are recorded as unsupported when logging is on.
        keyboardImpl  = getValue("keyboard-implementation", "dgs.kiosks.sdk.ui.components.keyboards.QwertyKeyboard");
        imagePath = getValue("image-path", code+".png");
        name = getValue("language-name", "unknown");
    }

    public ImageIcon getImage() {
        // Loaded lazily from imagePath, relative to the language directory; on failure the error
        // is logged, null is returned and the next call tries again.
        if (loadedImage == null) {
            File imageFile = new File(langDir, imagePath);
            try {
                BufferedImage image = ImageIO.read(imageFile);
                // ImageIO.read returns null when no reader handles the format, so this case
                // becomes the same logged failure.
                if (image == null) throw new IOException("no image reader for this file");
                loadedImage = new ImageIcon(image);
            } catch (IOException e) {
                Log.error("Language icon file " + imageFile.getAbsolutePath() + " could not be loaded...");
            }

        }
        return loadedImage;
    }

    public static Language getActiveLanguage() {
        return activeLanguage;
    }

    public static File getLangDir() {
        return langDir;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getKeyboardImpl() {
        return keyboardImpl;
    }

    public String getImagePath() {
        return imagePath;
    }

    public StringList getUnsupported() {
        return unsupported;
    }
}
