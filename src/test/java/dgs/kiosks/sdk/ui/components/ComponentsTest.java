/*
 * Checks custom Swing components directly, without a visible frame. The components checked are
 * ImagePlayer painting, taps on Label, Checkbox and HiddenField, page-relative snapshot positions,
 * Button with null text, the theme's monospaced font, MeasuredText line breaking and Button
 * wrapping. Off-screen BufferedImages provide the Graphics for painting and for font metrics.
 */
package dgs.kiosks.sdk.ui.components;

import static dgs.kiosks.sdk.ui.components.UiTestSupport.onEdt;
import static dgs.kiosks.sdk.ui.components.UiTestSupport.tap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dgs.kiosks.sdk.ui.components.mtext.MeasuredText;
import dgs.kiosks.sdk.ui.components.webplayer.ImagePlayer;
import dgs.kiosks.sdk.ui.components.webplayer.ImagePlayerResources;
import dgs.kiosks.sdk.ui.testable.PageElementSnapshot;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class ComponentsTest {

    @Test
    void imagePlayerShowsARegisteredImage() {
        // A 10x10 red image is registered; the 40x40 player painted off-screen must show red at
        // its middle pixel (20, 20).
        BufferedImage red = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        Graphics2D rg = red.createGraphics();
        rg.setColor(Color.RED);
        rg.fillRect(0, 0, 10, 10);
        ImagePlayerResources.add(red);

        ImagePlayer player = new ImagePlayer();
        player.setSize(40, 40);
        BufferedImage screen = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        player.paint(screen.createGraphics());
        assertEquals(Color.RED.getRGB(), screen.getRGB(20, 20));
    }

    @Test
    void labelCheckboxAndHiddenFieldFireOnATap() throws Exception {
        List<String> fired = new ArrayList<>();
        Label label = new Label("Info");
        label.addActionListener(e -> fired.add("label " + e.getActionCommand()));
        Checkbox checkbox = new Checkbox();
        checkbox.addActionListener(e -> fired.add("checkbox " + checkbox.isSelected()));
        HiddenField hidden = new HiddenField();
        hidden.addActionListener(e -> fired.add("hidden"));

        // Selecting in code fires no action; the tap then turns the box from selected to
        // unselected and reports that new state.
        checkbox.setSelected(true);
        assertTrue(fired.isEmpty());
        tap(label);
        tap(checkbox);
        tap(hidden);
        // A label's action command is its own text, "Info".
        assertEquals(List.of("label Info", "checkbox false", "hidden"), fired);
        assertFalse(checkbox.isSelected());
    }

    @Test
    void snapshotsGiveThePositionOnThePage() {
        RaspuiPage page = new RaspuiPage();
        JPanel panel = new JPanel(null);
        page.add(panel);
        // Snapshot positions are relative to the page, so the panel offset is added: button
        // (100+10, 50+20) = (110, 70) and edit (100+30, 50+70) = (130, 120).
        panel.setBounds(100, 50, 300, 200);
        Button button = new Button();
        Edit edit = new Edit();
        panel.add(button);
        panel.add(edit);
        button.setBounds(10, 20, 80, 40);
        edit.setBounds(30, 70, 80, 40);

        PageElementSnapshot b = button.getSnapshot();
        PageElementSnapshot e = edit.getSnapshot();
        assertEquals(List.of(110, 70, 130, 120), List.of(b.getX(), b.getY(), e.getX(), e.getY()));
    }

    @Test
    void wrappedButtonTakesNullTextAndMasksUseAMonospacedFont() throws Exception {
        Button button = new Button();
        button.setWordBreak(true);
        // With word break on, null text is set on the event thread and must come back as null, not
        // empty text.
        onEdt(() -> button.setText(null));
        assertEquals(null, button.getText());

        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        FontMetrics fm = g.getFontMetrics(new BaseGraphicsTheme().getMonospaceFont(0));
        // A space and a "W" have the same width only in a monospaced font.
        assertEquals(fm.stringWidth(" "), fm.stringWidth("W"));
    }

    @Test
    void measuredTextBreaksAtNewlinesAndCutsWordsWiderThanTheLine() {
        MeasuredText mt = new MeasuredText();
        mt.setText("ab\ncd");
        assertEquals(List.of("ab", "cd"), mt.getLines());
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        // The line width equals the width of "aaa", so seven a's with no space are cut into 3, 3
        // and 1.
        mt.setWidth(g.getFontMetrics(mt.getFont()).stringWidth("aaa"));
        mt.setText("aaaaaaa");
        assertEquals(List.of("aaa", "aaa", "a"), mt.getLines());
    }

    @Test
    void wrappedButtonWrapsAtTheWidthItIsGiven() {
        String text = "one two three four five six";
        Button plain = new Button();
        plain.setWordBreak(true);
        plain.setText(text);
        plain.setSize(600, 60);
        // Painting at 600 px wide lays the text out on one line.
        plain.paint(new BufferedImage(600, 60, BufferedImage.TYPE_INT_RGB).createGraphics());
        assertEquals(List.of(text), plain.measuredText.getLines());

        Button icon = new Button();
        icon.setIcon(new ImageIcon(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)));
        icon.setWordBreak(true);
        icon.setVerticalResize(true);
        icon.setText(text);
        // For an icon button with vertical resize, setBounds alone, with no paint, already lays
        // the text out at the given width.
        icon.setBounds(0, 0, 600, 60);
        assertEquals(List.of(text), icon.measuredText.getLines());
    }

}
