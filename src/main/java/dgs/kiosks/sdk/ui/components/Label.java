/*
 * Draws text that is translated on every paint and reports taps to action listeners. It starts in
 * a designer look, with dark-grey text and a dashed outline. useInRuntime runs once the label is
 * on a live TouchScreen or on none; it sets runtimeUse, and attachTheme then applies the theme
 * font and colour for the chosen aspects. getDisplayText picks the current translation, and
 * paintText either word-wraps it through MeasuredText or draws one aligned line. A press followed
 * by a release calls tapped, which sends one ActionEvent to the chained listeners.
 */
package dgs.kiosks.sdk.ui.components;

import dgs.kiosks.sdk.ui.components.lang.Language;
import dgs.kiosks.sdk.ui.components.mtext.MeasuredText;

import java.awt.AWTEventMulticaster;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingConstants;

/**
 * Themed text, translated by page and name, optionally word-wrapped; fires an action on a tap.
 */
public class Label extends RaspuiBaseTextComponent implements IRaspuiDesigntimeComponent, ITranslatable {

    /**
     * Index passed to the theme for the foreground colour; themeFontAspect below does the same for
     * the font.
     */
    int themeColorAspect = 0;
    int themeFontAspect = 0;
    /**
     * When false, attachTheme leaves the foreground alone unless the theme is high contrast;
     * setting it calls no attachTheme, so it counts only from the next one.
     */
    boolean themeColors = true;
    boolean translate = true;
    boolean wordBreak = false;
    LabelType labelType = LabelType.NORMAL;
    ActionListener actionListener;
    boolean runtimeUse = false;
    /**
     * Set by a press and cleared by the release, so a release with no earlier press on this label
     * fires nothing.
     */
    boolean mouseDown = false;

    public Label() {
        this("");
    }

    public Label(String text) {
        setText(text);
        setForeground(Color.darkGray);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                mouseDown = true;
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Swing sends the release to the component that got the press even when the
                // pointer has moved off it, so a press dragged away still counts as a tap.
                if (mouseDown) {
                    mouseDown = false;
                    tapped();
                }
            }
        });
    }

    /**
     * Runs on a tap (press and release on this component).
     */
    void tapped() {
        if (actionListener != null) {
            // The command is the raw text, not the translation, so listeners see the same string
            // in every language.
            actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getText()));
        }
    }

    public void addActionListener(ActionListener l) {
        // The multicaster calls listeners in the order added; adding one twice makes it fire
        // twice.
        actionListener = AWTEventMulticaster.add(actionListener, l);
    }

    public void setThemeColorAspect(int themeColorAspect) {
        this.themeColorAspect = themeColorAspect;
        attachTheme();
    }

    public void setThemeFontAspect(int themeFontAspect) {
        this.themeFontAspect = themeFontAspect;
        attachTheme();
    }

    public void setThemeColors(boolean themeColors) {
        this.themeColors = themeColors;
    }

    public void setLabelType(LabelType labelType) {
        this.labelType = labelType;
        // The type overwrites any font aspect set earlier; call setThemeFontAspect after it to
        // override.
        this.themeFontAspect = labelType.fontAspect;
        attachTheme();
    }

    public void setTranslate(boolean translate) {
        this.translate = translate;
        repaint();
    }

    public void setWordBreak(boolean wordBreak) {
        this.wordBreak = wordBreak;
        repaint();
    }

    /**
     * Theme applies only in runtime; the designer keeps its own look.
     */
    void attachTheme() {
        // In the designer nothing is applied, so the setters only store their values until
        // runtime.
        if (!runtimeUse) {
            return;
        }
        GraphicsThemeIntf gt = GraphicsTheme.getGraphicsThemeIntf();
        // The style comes from the label type: TITLE, for example, derives a bold copy of the
        // aspect 1 font.
        setFont(gt.getDefaultFont(themeFontAspect).deriveFont(labelType.fontStyle));
        // Labels stand on the page background, so they take the dark theme colour (as Edit text).
        if (themeColors || gt.isHighContrast()) {
            setForeground(gt.getDefaultBackground(themeColorAspect));
        }
        repaint();
    }

    @Override
    public void useInRuntime() {
        TouchScreen touchScreen = TouchScreen.find(this);
        // The theme is attached once, and never while the screen is still in designer mode; a
        // label on no TouchScreen goes live at once.
        if ((touchScreen != null && !touchScreen.isRuntimeUse()) || runtimeUse) {
            return;
        }
        runtimeUse = true;
        attachTheme();
    }

    /**
     * The text as shown: translated when translation is on and languages are loaded.
     */
    String getDisplayText() {
        String txt = translate && Language.isLanguageSupported() ? Language.get(this) : getText();
        // A missing translation or null text paints as an empty string.
        return txt == null ? "" : txt;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        paintText(g, getDisplayText(), 0, getWidth());
        // In the designer a dashed outline, 5 pixels on and 5 off, marks the bounds over the text,
        // inset by one pixel so it stays visible.
        if (!runtimeUse) {
            g.setColor(getForeground());
            float[] dash = {5f, 5f};
            g2d.setStroke(new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1f, dash, 0f));
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        }
    }

    /**
     * Draws text in the area from x, width w: wrapped from the top, or one line centred vertically
     * and aligned horizontally.
     */
    void paintText(Graphics g, String txt, int x, int w) {
        Font font = getFont();
        g.setFont(font);
        g.setColor(getForeground());
        if (wordBreak) {
            MeasuredText mt = new MeasuredText();
            mt.setFont(font);
            mt.setWidth(w);
            mt.setText(txt);
            // Wrapped text starts at the top and ignores horizontal alignment.
            mt.draw(g, x, 0);
            return;
        }
        FontMetrics fm = g.getFontMetrics();
        // Centres the line box vertically: with height 40, font height 20 and ascent 15, the
        // baseline is (40 - 20) / 2 + 15 = 25.
        int y = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
        int textWidth = fm.stringWidth(txt);
        switch (getHorizontalAlignment()) {
            case SwingConstants.CENTER:
                // With w 100 and text 60 wide, x moves by 20; text wider than w gives a negative
                // shift and spills over both sides.
                x += (w - textWidth) / 2;
                break;
            case SwingConstants.RIGHT:
            case SwingConstants.TRAILING:
                x += w - textWidth;
                break;
            // LEFT, LEADING and any other value keep the text at x.
            default:
        }
        g.drawString(txt, x, y);
    }

}
