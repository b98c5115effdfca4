/*
 * Checks Language against folders made in a temporary directory that hold default.cfg, .lang files
 * and an icon. Translations are keyed by the page's canonical class name and the component name,
 * and a page built after start already shows the translated texts. Texts with no translation are
 * written to a ".lang.unsupported" file beside the language file. After each test, Language is
 * restarted with no folder, so no languages carry over into the next test.
 */
package dgs.kiosks.sdk.ui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dgs.kiosks.sdk.ui.components.lang.Language;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguageTest {

    /**
     * Names are set before the components are added, because each key is the page name plus the
     * component name.
     */
    static class TitlePage extends RaspuiPage {
        final Label title = new Label("Welcome");
        final Button next = new Button();
        final Label other = new Label("Not translated");

        TitlePage() {
            title.setName("lbTitle");
            next.setName("btnNext");
            next.setText("Next");
            other.setName("lbOther");
            add(title);
            add(next);
            add(other);
        }
    }

    /**
     * For a nested class this is the enclosing class's name followed by ".TitlePage".
     */
    static final String PAGE = TitlePage.class.getCanonicalName();

    static void write(Path file, String... lines) throws IOException {
        // Lines are joined with "\n" and have no trailing newline, encoded as UTF-8.
        Files.write(file, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    @AfterEach
    void noLanguages() {
        Language.start(null, false);
    }

    @Test
    void translatesLabelAndButtonTextsByPageAndName(@TempDir Path dir) throws Exception {
        write(dir.resolve("default.cfg"), "default.language=pl");
        write(dir.resolve("en.lang"), "language-name=English");
        // In the file the value holds a backslash and an "n", and Language.get must return it as a
        // real newline.
        write(dir.resolve("pl.lang"), "; texts of the test page", PAGE + ":lbTitle=Witaj", PAGE + ":btnNext=Dalej\\n>");
        Language.start(dir.toFile(), true);

        // The page is built after start, and its label already shows the Polish text.
        TitlePage page = new TitlePage();
        assertEquals("pl", Language.getActiveLanguage().getCode());
        assertEquals("Witaj", page.title.getDisplayText());
        assertEquals("Dalej\n>", Language.get(page.next));
        assertEquals("Not translated", page.other.getDisplayText());
        String unsupported = Files.readString(dir.resolve("pl.lang.unsupported"), StandardCharsets.UTF_8);
        assertTrue(unsupported.contains(PAGE + ":lbOther=Not translated"), unsupported);

        // en.lang has no key for the title, so the label falls back to its own text, "Welcome".
        Language.switchTo("en");
        assertEquals("Welcome", page.title.getDisplayText());
    }

    @Test
    void withoutDefaultCfgTheBuiltInDefaultIsActive(@TempDir Path dir) throws Exception {
        // A key in the form root:text[OK] is looked up through Language.get with a null component
        // and the text "OK".
        write(dir.resolve("pl.lang"), "root:text[OK]=Dobrze");
        Language.start(dir.toFile(), false);
        assertEquals("pl", Language.getActiveLanguage().getCode());
        assertEquals("Dobrze", Language.get(null, "OK", "OK"));
    }

    @Test
    void anIconNoReaderTakesIsLoggedAndLeftOut(@TempDir Path dir) throws Exception {
        write(dir.resolve("pl.lang"), "language-name=Polski");
        // The icon file is named after the language code but holds plain text, so the language
        // keeps no image.
        write(dir.resolve("pl.png"), "not a picture");
        Language.start(dir.toFile(), false);
        assertNull(Language.getActiveLanguage().getImage());
    }

}
