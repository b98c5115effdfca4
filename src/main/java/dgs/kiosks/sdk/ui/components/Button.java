/*
 * Touch-screen button that paints its own inset background, an optional icon and text, translated
 * through Language when enabled, and fires ActionEvents to its listeners on mouse release. With
 * vertical resizing on, its height is derived from the text: setBounds, setText, setMargin,
 * setWordBreak, setTranslate and setVerticalResize run verticalResize, which measures with a
 * shared off-screen Graphics. useInRuntime switches from the design-time look with its dashed
 * outline to runtime, applies theme colours and subscribes a parent that is an ActionListener.
 * Static hooks let other code paint before, instead of or after the default drawing for all
 * buttons, and snapshots and debug clicks serve UI tests.
 */
package dgs.kiosks.sdk.ui.components;

import dgs.kiosks.sdk.ui.components.hints.HintDirection;
import dgs.kiosks.sdk.ui.components.hints.IRaspuiHintedComponent;
import dgs.kiosks.sdk.ui.components.lang.Language;
import dgs.kiosks.sdk.ui.components.mtext.MeasuredText;
import dgs.kiosks.sdk.ui.testable.IRaspuiTestable;
import dgs.kiosks.sdk.ui.testable.PageElementSnapshot;
import dgs.kiosks.sdk.ui.testable.RaspuiActionBuffer;

import eu.prideno.common.logging.Log;

import java.awt.AWTEventMulticaster;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.UUID;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class Button extends RaspuiBaseTextComponent implements IRaspuiDesigntimeComponent,
        IRaspuiHintedComponent, ITranslatable, IRaspuiTestable {

    /**
     * Inset in pixels between the component edge and the filled background; useInRuntime doubles
     * it once for half-size design pages.
     */
    int margin = 10;
    String text;

    /**
     * Shared design-time font of 9.3 pt, derived from a 9 pt Dialog font.
     */
    static Font defaultDesigntimeFont = new Font("Dialog", Font.PLAIN, 9).deriveFont(9.3f);
    ActionListener actionListener;
    String actionCommand = null;
    boolean themeColors = true;
    int themeColorAspect = 0;
    String hintGeneral = "";
    boolean translate = true;
    boolean showInLog = true;
    boolean wordBreak = false;
    /**
     * Wraps text to a width for both measuring and word-break drawing; setFont keeps its font in
     * step with the button's.
     */
    MeasuredText measuredText = new MeasuredText();
    boolean verticalResizable = false;
    int verticalResizeMargin = 8;
    HintDirection hintDirection = HintDirection.Hook;

    /**
     * Resizes to the height needed at the current width.
     */
    int verticalResize() {
        return verticalResize(true, getWidth(), getHeight());
    }

    /**
     * Returns the height the button needs for its text and applies it when resize is true. The
     * given height comes back unchanged when vertical resizing is off, when the width leaves no
     * room inside the margins, or when the text to show is null or empty. The height is four
     * margins plus the wrapped text height with word break, or one line's ascent plus descent
     * without it; for example, margin 10 and a 15-pixel line give 55.
     */
    int verticalResize(boolean resize, int width, int height) {
        if (!verticalResizable) {
            return height;
        }
        if (width <= margin * 2) {
            return height;
        }
        if (text == null) {
            text = "";
        }

        String txtToDisplay = text;
        if (translate && Language.isLanguageSupported()) {
            txtToDisplay = Language.get(this);
        }
        if (txtToDisplay == null) {
            return height;
        }
        if (txtToDisplay.isEmpty()) {
            return height;
        }
        measuredText.setText(txtToDisplay);
        // Measures with the static off-screen Graphics, which every button shares, so no on-screen
        // graphics are needed.
        DM_GRP.setFont(getFont());

        Icon ico = getIcon();
        FontMetrics fm = DM_GRP.getFontMetrics();
        // Mirrors the layout in paintComponent so that measured and drawn widths agree; with an
        // image, the text starts after a square as wide as the button is high.
        int marginDist = height / 2 + fm.getAscent() / 2 - 2;
        boolean image = ico != null && ico instanceof ImageIcon;
        int textDx = getLeftIndent(fm);
        int textW = width - margin * 2 - textDx;
        int textDy = marginDist;
        if (image) {
            textDx = height;
            textW = width - textDx - marginDist;
        }
        int desiredSize = 0;
        // Without word break the width is unbounded, so only one line is measured.
        int wrappingWidth = wordBreak ? textW : Integer.MAX_VALUE;

        if (wordBreak) {
            measuredText.setWidth(wrappingWidth);
            desiredSize = margin * 4 + measuredText.getHeight();
        } else {
            desiredSize = margin * 4 + fm.getAscent() + fm.getDescent();
        }
        if (resize) {
            setSize(width, desiredSize);
        }
        return desiredSize;
    }

    /**
     * The indent is the margin plus half the line height; for example, margin 10, ascent 12,
     * descent 3 and leading 1 give 18.
     */
    private int getLeftIndent(FontMetrics fm) {
        return margin + (fm.getAscent() + fm.getDescent() + fm.getLeading()) / 2;
    }

    /**
     * Set while setBounds adjusts the height, so any nested setBounds call passes through
     * unchanged.
     */
    boolean boundsLock = false;

    @Override
    public void setBounds(int x, int y, int width, int height) {
        // With vertical resizing on, the requested height is replaced by the text-derived one
        // while the position and width are kept.
        if (boundsLock || !verticalResizable) {
            super.setBounds(x, y, width, height);
        } else {
            boundsLock = true;
            try {
                super.setBounds(x, y, width, verticalResize(false, width, height));
            } finally {
                boundsLock = false;
            }
        }
    }

    public boolean isWordBreak() {
        return wordBreak;
    }

    public void setWordBreak(boolean wordBreak) {
        this.wordBreak = wordBreak;
        measuredText.setLineBreak(wordBreak);
        // Measures again, since wrapping changes the height needed.
        verticalResize();
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        // Null-checked because a superclass constructor may call setFont before this class's field
        // initialisers have run.
        if (measuredText != null) {
            measuredText.setFont(font);
        }
    }

    public boolean isVerticalResize() {
        return verticalResizable;
    }

    public void setVerticalResize(boolean verticalResize) {
        verticalResizable = verticalResize;
        verticalResize();
    }

    @Override
    public String getHintGeneral() {
        return hintGeneral;
    }

    public void setHintGeneral(String hintGeneral) {
        this.hintGeneral = hintGeneral;
    }

    @Override
    public HintDirection getHintDirection() {
        return hintDirection;
    }

    public void setHintDirection(HintDirection hintDirection) {
        this.hintDirection = hintDirection;
    }

    public int getThemeColorAspect() {
        return themeColorAspect;
    }

    public void setThemeColorAspect(int themeColorAspect) {
        this.themeColorAspect = themeColorAspect;
        repaint();
    }

    public boolean isThemeColors() {
        return themeColors;
    }

    public void setThemeColors(boolean themeColors) {
        this.themeColors = themeColors;
    }

    public String getActionCommand() {
        return actionCommand;
    }

    public void setActionCommand(String actionCommand) {
        this.actionCommand = actionCommand;
    }

    public void addActionListener(ActionListener l) {
        if (l == null) {
            return;
        }
        // AWTEventMulticaster chains the listeners, so click() reaches each one added.
        actionListener = AWTEventMulticaster.add(actionListener, l);
    }

    public void removeActionListener(ActionListener l) {
        if (l == null) {
            return;
        }
        actionListener = AWTEventMulticaster.remove(actionListener, l);
    }

    /**
     * Sets design-time defaults, attaches the press and release handler and keeps the button out
     * of focus traversal, with a preferred size of 150x60.
     */
    public Button() {
        setFont(defaultDesigntimeFont);
        setBackground(Color.darkGray);
        setForeground(Color.white);

        addMouseListener(mouseAdapter);
        addMouseMotionListener(mouseAdapter);
        setFocusable(false);
        requestFocusInWindow(false);

        setPreferredSize(new Dimension(150, 60));

    }

    /**
     * The setters run after this(), so each one takes effect on a fully initialised button and the
     * resizing ones recompute the height.
     */
    public Button(String text, String actionCommand, int margin, int colorAspect) {
        this();
        setText(text);
        setActionCommand(actionCommand);
        setMargin(margin);
        setThemeColorAspect(colorAspect);
    }

    public int getMargin() {
        return margin;
    }

    public void setMargin(int margin) {
        this.margin = margin;
        verticalResize();
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void setText(String text) {
        this.text = text;
        if (wordBreak) {
            measuredText.setText(text == null ? "" : text);
        }
        verticalResize();
        invalidate();
        validate();
        repaint();
    }

    public boolean isTranslate() {
        return translate;
    }

    public void setTranslate(boolean translate) {
        this.translate = translate;
        verticalResize();
        repaint();
    }

    /**
     * The pressed state is shown by darkening the background, which both the fill and the design
     * outline use.
     */
    public Color getBackground() {
        return mouseDown ? super.getBackground().darker() : super.getBackground();
    }

    /**
     * False until useInRuntime; while it is false, paintComponent adds a dashed outline.
     */
    protected boolean runtimeUse = false;

    @Override
    protected void paintComponent(Graphics g) {
        // An Instead hook replaces all drawing; otherwise the Before hook runs first and the After
        // hook last.
        if (customPaintInstead != null) {
            customPaintInstead.draw(this, g);
            return;
        }
        if (customPaintBefore != null) {
            customPaintBefore.draw(this, g);
        }
        if (text == null) {
            text = "";
        }

        String txtToDisplay = text;
        if (translate && Language.isLanguageSupported()) {
            txtToDisplay = Language.get(this);
        }

        measuredText.setText(txtToDisplay);
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

        g.setColor(getBackground());

        // The background is filled inside the margin on every side, leaving an unpainted border.
        g.fillRect(margin, margin, getWidth() - margin - margin, getHeight() - margin - margin);

        g.setColor(getForeground());
        g.setFont(getFont());
        Icon ico = getIcon();
        FontMetrics fm = g.getFontMetrics();
        // Baseline that centres one line vertically; for example, height 60 and ascent 14 give 30
        // + 7 - 2 = 35.
        int marginDist = getHeight() / 2 + fm.getAscent() / 2 - 2;
        boolean image = ico != null && ico instanceof ImageIcon;
        int textDx = getLeftIndent(fm);

        int textW = getWidth() - margin * 2 - textDx;
        int textDy = marginDist;
        if (image) {
            Image img = ((ImageIcon) ico).getImage();
            if (txtToDisplay != null && !txtToDisplay.isEmpty()) {
                // With text, the icon is a square of three quarters of the height minus two
                // margins, placed at an eighth of the height plus one margin and limited to the
                // width, and the text then starts at x equal to the height. Without text, the icon
                // fills the margin box.
                int dx = getHeight() * 6 / 8 - margin * 2;
                int indent = getHeight() / 8 + margin;
                if (dx > getWidth() - indent) {
                    dx = getWidth() - indent;
                }
                g.drawImage(img, indent, indent, dx, dx, null);

                textDx = getHeight();
                textW = getWidth() - textDx - marginDist;
            } else {
                g.drawImage(img, margin, margin, getWidth() - margin - margin, getHeight() - margin - margin, null);
            }
        }

        if (wordBreak) {
            // Wrapped text starts two margins down from the top and wraps to textW.
            textDy = margin * 2;
            measuredText.setWidth(textW);
            measuredText.draw(g, textDx, textDy);
        } else {
            int textWidth = fm.stringWidth(txtToDisplay);
            // Centring ignores textDx and uses the full width, while right alignment ends at the
            // edge of the text area.
            switch (getHorizontalAlignment()) {
                case SwingConstants.CENTER:
                    g.drawString(txtToDisplay, (getWidth() - textWidth) / 2, textDy);
                    break;
                case SwingConstants.RIGHT:
                    g.drawString(txtToDisplay, textDx + textW - textWidth, textDy);
                    break;
                default:
                    g.drawString(txtToDisplay, textDx, textDy);
            }
        }
        // Design time only: a dashed outline, 5 pixels on and 5 off, in the background colour.
        if (!runtimeUse) {
            g.setColor(getBackground());
            float[] dash = {5f, 5f};
            g2d.setStroke(new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1f, dash, 0f));
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        }
        if (customPaintAfter != null) {
            customPaintAfter.draw(this, g);
        }
    }

    /**
     * The theme font is always applied, but the colours only when the button follows theme colours
     * or the theme is high contrast.
     */
    protected void attachTheme() {
        GraphicsThemeIntf gt = GraphicsTheme.getGraphicsThemeIntf();
        if (gt != null) {
            setFont(gt.getDefaultFont(Font.PLAIN));
            if (isThemeColors() || gt.isHighContrast()) {
                setForeground(gt.getDefaultForeground(themeColorAspect));
                setBackground(gt.getDefaultBackground(themeColorAspect));
            }
        }
    }

    @Override
    public void useInRuntime() {
        attachTheme();
        // While the enclosing touch screen is still in design mode only the theme is applied;
        // after the first full run later calls return early, so the margin doubling and the
        // listener subscription happen once.
        TouchScreen touchScreen = TouchScreen.find(this);
        if (touchScreen != null) {
            if (!touchScreen.isRuntimeUse()) {
                return;
            }
        }
        if (runtimeUse) {
            return;
        }
        runtimeUse = true;

        if (ComponentHelper.isDesignTimeHalfSize(this)) {
            margin *= 2;
        }
        verticalResize();

        // A parent container that implements ActionListener receives clicks without explicit
        // wiring.
        if (getParent() instanceof ActionListener) {
            addActionListener((ActionListener) getParent());
        }

    }

    /**
     * The command falls back to the text when none is set; with no listeners, nothing happens.
     */
    public void click() {
        if (actionListener != null) {
            actionListener.actionPerformed(new ActionEvent(this, 0, actionCommand == null ? text : actionCommand));
        }
    }

    public boolean isShowInLog() {
        return showInLog;
    }

    public void setShowInLog(boolean showInLog) {
        this.showInLog = showInLog;
    }

    boolean mouseDown = false;
    MouseAdapter mouseAdapter = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {

            mouseDown = true;
            repaint();
        }

        public void mouseReleased(MouseEvent e) {
            // Fires on release after a press, whatever the release position, after logging and
            // recording the click in the test action buffer; exceptions from recording are dropped
            // so the click still fires.
            if (mouseDown) {
                if (showInLog) {
                    Log.info("Button \"" + getText() + "\" clicked");
                }
                try {
                    RaspuiActionBuffer.click(Button.this, e.getX(), e.getY());
                } catch (Exception ex) {
                }
                click();
            }
            mouseDown = false;
            repaint();
        }
    };

    /**
     * Walks up the containers to the nearest RaspuiPage and returns null when there is none.
     */
    RaspuiPage getParentPage() {
        Container c = getParent();
        while (c != null) {
            if (c instanceof RaspuiPage) {
                break;
            } else {
                c = c.getParent();
            }
        }
        return (RaspuiPage) c;
    }

    /**
     * Random per-instance id so snapshots can identify this button across captures.
     */
    String guid = UUID.randomUUID().toString();

    @Override
    public PageElementSnapshot getSnapshot() {
        PageElementSnapshot es = new PageElementSnapshot();
        Point p = SwingUtilities.convertPoint(this, new Point(0, 0), getParentPage());

        es.setX(p.x);
        es.setY(p.y);
        es.setWidth(getWidth());
        es.setHeight(getHeight());
        es.setGuid(guid);

        // The name falls back to the class's simple name, so unnamed buttons still appear in
        // snapshots.
        String name = getName();
        if (name == null) {
            name = getClass().getSimpleName();
        }
        es.setName(name);
        es.setValue(getText());
        return es;
    }

    /**
     * Fires the listeners directly, without the pressed state, logging or recording of a real
     * touch.
     */
    @Override
    public void debugClick(int x, int y) {
        Point p = new Point(x, y);
        SwingUtilities.convertPointFromScreen(p, this);
        click();
    }

    /**
     * Small off-screen image whose Graphics gives font metrics to verticalResize, whether or not
     * the button has been painted.
     */
    final static BufferedImage DM_IMG = new BufferedImage(16, 16, BufferedImage.TYPE_4BYTE_ABGR);
    final static Graphics2D DM_GRP = DM_IMG.createGraphics();
    /**
     * Static, so each hook applies to every Button in the program.
     */
    private static CustomPaint customPaintBefore;
    private static CustomPaint customPaintInstead;
    private static CustomPaint customPaintAfter;

    /**
     * Hook that draws on the button's Graphics and receives the button so it can read its state.
     */
    public interface CustomPaint {

        void draw(Button button, Graphics g);
    }

    public static void setCustomPaintBefore(CustomPaint cp) {
        customPaintBefore = cp;
    }

    public static void setCustomPaintInstead(CustomPaint cp) {
        customPaintInstead = cp;
    }

    public static void setCustomPaintAfter(CustomPaint cp) {
        customPaintAfter = cp;
    }

}
