/*
 * Wraps a text string into lines that fit a pixel width for a given font, and draws them top-down.
 * Every setter calls update, which measures against a private off-screen Graphics2D and rebuilds
 * the shared lines list, lineHeight, firstBaseline and, in wrapping mode, height. Wrapping breaks
 * at characters in breakOn, and cuts a word that is wider than the whole line where it overflows.
 * Without wrapping the text stays one line and width is taken from its measured size. draw relies
 * on the values from the latest update.
 */
package dgs.kiosks.sdk.ui.components.mtext;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MeasuredText {
    /**
     * A 1×1 image exists only to supply a Graphics2D from which update obtains FontMetrics, so
     * text is measured without an on-screen component.
     */
    final BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_3BYTE_BGR);
    final Graphics2D g = bi.createGraphics();

    private boolean lineBreak = true;
    private List<String> lines = new ArrayList<>();
    /**
     * Characters where a line may be broken; the constructor fills it with newline, tab and space.
     */
    private Set<Character> breakOn = new TreeSet<>();
    private Font font = new Font(Font.DIALOG, Font.PLAIN, 10);
    /**
     * Distance from the top of the first line to its baseline; only the wrapping branch of update
     * sets it.
     */
    private int firstBaseline = 0;
    private int lineHeight = 10;

    public MeasuredText() {
        Character[] defaultBreakOn = {'\n', '\t', ' '};
        breakOn.addAll(Arrays.asList(defaultBreakOn));
    }

    public boolean isLineBreak() {
        return lineBreak;
    }

    public void setLineBreak(boolean lineBreak) {
        this.lineBreak = lineBreak;
        update();
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        if ( font != null ) this.font = font;
        update();
    }

    private void setBreakOn(char[] breakOn) {
        this.breakOn.clear();
        for (char c : breakOn) this.breakOn.add(c);
        update();
    }


    private String text = "";

    public void setText(String value) {
        // Converts CRLF, LFCR and lone CR to \n; the two-character pairs are replaced before lone
        // CR so each pair yields one newline, not two. A null value throws NullPointerException at
        // the first replace.
        value = value.replace("\r\n", "\n").replace("\n\r", "\n").replace("\r", "\n");
        if (text != value) {
            text = value;
            update();
        }
    }

    public List<String> getLines() {
        return lines;
    }

    private int width = 100;

    public int getWidth() {
        return width;
    }

    /**
     * The wrap limit used by update; when wrapping is off, update overwrites it with the text's
     * measured width.
     */
    public void setWidth(int width) {
        this.width = width;
        update();
    }

    private int height = 100;

    public int getHeight() {
        return height;
    }

    /**
     * In wrapping mode update immediately replaces this with lineHeight times the line count, so a
     * value set here only holds while wrapping is off.
     */
    public void setHeight(int height) {
        this.height = height;
        update();
    }

    private void update() {
        final FontMetrics fm = g.getFontMetrics(font);
        lines.clear();
        if (lineBreak) {
            lineHeight = fm.getHeight();
            firstBaseline = fm.getLeading() / 2 + fm.getAscent();
            // sbToStore holds the committed part of the current line up to the last break
            // character; sbSinceLastBreaker holds the pending word, which begins with the break
            // character that started it.
            StringBuilder sbToStore = new StringBuilder();
            StringBuilder sbSinceLastBreaker = new StringBuilder();
            // Each character is tested by measuring the whole current line plus that character, so
            // the cost grows with line length.
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                boolean fitsAfterAppending;
                if ( c == '\n' ) fitsAfterAppending = false; // always go to a new line on explicit \n chars
                else
                fitsAfterAppending = fm.stringWidth(sbToStore.toString() + sbSinceLastBreaker.toString() + c) <= width;
                boolean isABreaker = breakOn.contains(c);
                // The character fits: a break character first commits the pending word and then
                // starts a new pending word itself; any other character extends the pending word.
                if (fitsAfterAppending) {
                    if (isABreaker) {
                        sbToStore.append(sbSinceLastBreaker);
                        sbSinceLastBreaker = new StringBuilder();
                    }
                    sbSinceLastBreaker.append(c);
                } else if (c == '\n' || sbToStore.length() == 0) {
                    // An explicit newline ends the line after the pending word, and a word wider
                    // than the whole line is cut where it overflows.
                    lines.add(sbToStore.toString() + sbSinceLastBreaker.toString());
                    sbToStore = new StringBuilder();
                    sbSinceLastBreaker = new StringBuilder();
                    // An overflowing space is dropped so the next line does not start with it; any
                    // other character, a tab included, begins the next pending word.
                    if (c != '\n' && c != ' ') sbSinceLastBreaker.append(c);
                } else {
                    //New coming string does not fit width, move to new line
                    lines.add(sbToStore.toString());
                    // The committed part becomes a finished line and the pending word moves down
                    // to start the next one, minus its leading spaces and newlines. E.g. with "ab
                    // c" fitting but "ab cd" not, d emits "ab", carries " c" as "c" and continues
                    // with "d", giving "ab" and "cd".
                    while (sbSinceLastBreaker.length() > 0 && (sbSinceLastBreaker.charAt(0) == '\n' || sbSinceLastBreaker.charAt(0) == ' '))
                        sbSinceLastBreaker.deleteCharAt(0);
                    sbToStore = sbSinceLastBreaker;
                    sbSinceLastBreaker = new StringBuilder();
                    if (c != '\n' && c != ' ') sbSinceLastBreaker.append(c);
                }
            }
            // Flushes what remains; an empty text gives no lines and therefore a height of zero.
            if (sbToStore.length() > 0 || sbSinceLastBreaker.length() > 0)
                lines.add(sbToStore.toString() + sbSinceLastBreaker.toString());

            // E.g. three lines at a line height of 12 give a height of 36.
            height = lineHeight * lines.size();
        } else {
            // The text is kept as one entry even if it contains newlines.
            lines.add(text);
            width = fm.stringWidth(text);
        }
    }

    public int getFirstBaseline() {
        return firstBaseline;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    /**
     * Baselines start at y plus firstBaseline and step down by lineHeight, e.g. y 0, baseline 12
     * and height 15 put them at 12, 27 and 42.
     */
    public void draw(Graphics g, int x, int y) {
        int dy = y + firstBaseline;
        for (String line : lines) {
            g.drawString(line, x, dy);
            dy += lineHeight;
        }
    }

}
