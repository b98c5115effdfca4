/*
 * A hand-painted single-line text field that keeps its own text and caret. Input arrives as typed
 * keys, focus control codes and mouse clicks, and the text can be constrained by an EditMask.
 * Insertions, setText and setMask pass through applyMasksAndFilters, where the mask trims and
 * completes the text and then each EditInputListener may rewrite it in turn. Focus belongs to the
 * shared FocusControl, which calls back raspuiFocusGained and raspuiFocusLost and toggles
 * caretBlink. Edits fire change(), which runs HintDispatch and then the multicast action listener.
 * useInRuntime swaps the design-time look for theme fonts and colors once.
 */
package dgs.kiosks.sdk.ui.components;

import dgs.kiosks.sdk.ui.components.edit.ConstantToken;
import dgs.kiosks.sdk.ui.components.edit.EditMask;
import dgs.kiosks.sdk.ui.components.edit.MaskToken;
import dgs.kiosks.sdk.ui.components.hints.HintDirection;
import dgs.kiosks.sdk.ui.components.hints.HintDispatch;
import dgs.kiosks.sdk.ui.components.hints.IRaspuiHintedComponent;
import dgs.kiosks.sdk.ui.components.hints.IRaspuiValidatedComponent;
import dgs.kiosks.sdk.ui.components.hints.ValidationError;
import dgs.kiosks.sdk.ui.components.hints.Validator;
import dgs.kiosks.sdk.ui.testable.IRaspuiTestable;
import dgs.kiosks.sdk.ui.testable.PageElementSnapshot;
import dgs.kiosks.sdk.ui.testable.RaspuiActionBuffer;

import java.awt.AWTEventMulticaster;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.UUID;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;

public class Edit extends RaspuiBaseTextComponent implements IRaspuiDesigntimeComponent, IRaspuiFocusClient, IRaspuiHintedComponent, IRaspuiValidatedComponent, IRaspuiTestable {

	/**
	 * Listeners run in registration order inside applyMasksAndFilters, each one receiving the
	 * previous one's result as textAfterUpdate; null is ignored.
	 */
	public void addEditInputListener(EditInputListener inputListener) {
		if (inputListener != null) {
			inputListeners.add(inputListener);
		}
	}

	public void removeEditInputListener(EditInputListener inputListener) {
		if (inputListener != null) {
			inputListeners.remove(inputListener);
		}
	}

	/**
	 * Inset in pixels between the component bounds and the outer box; useInRuntime doubles it once
	 * for half-size design-time components.
	 */
	int margin = 10;

	/**
	 * Index in text where the next character goes. Left, Right and setCaretPosition can push it
	 * out of range; ensureCaretInRange and paintComponent clamp it back.
	 */
	int caretPosition = 0;

	String text = "";

	EditMask mask;

	static Font defaultDesigntimeFont = new Font(Font.DIALOG, Font.PLAIN, 16);

	ActionListener actionListener;

	String actionCommand = "";

	boolean themeColors = true;

	FocusControl focusControl;

	int themeColorAspect = 0;

	String hintGeneral = "";

	HintDirection hintDirection = HintDirection.Hook;

	String validationRequirements = "";

	boolean markRequired = false;

	final LinkedList<EditInputListener> inputListeners = new LinkedList<>();

	public boolean isMarkRequired() {
		return markRequired;
	}

	public void setMarkRequired(boolean markRequired) {
		this.markRequired = markRequired;
		repaint();
	}

	public String getHintGeneral() {
		return hintGeneral;
	}

	public void setHintGeneral(String hintGeneral) {
		this.hintGeneral = hintGeneral;
	}

	public HintDirection getHintDirection() {
		return hintDirection;
	}

	public void setHintDirection(HintDirection hintDirection) {
		this.hintDirection = hintDirection;
	}

	public String getMask() {
		return mask == null ? null : mask.getAsText();
	}

	/**
	 * A null mask removes the mask; the current text is refiltered against the new mask and the
	 * caret goes to its end.
	 */
	public void setMask(String mask) {
		this.mask = mask == null ? null : new EditMask(mask);
		// Passing the current text as the fallback means text that no longer fits the new mask
		// stays as it is rather than being cleared.
		applyMasksAndFilters(text);
		setCaretPosition(text.length());
		repaint();
	}

	public String getValidationRequirements() {
		return validationRequirements;
	}

	public void setValidationRequirements(String validationRequirements) {
		this.validationRequirements = validationRequirements;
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
		// A null command is stored as the empty string, so events from change and click carry ""
		// instead of null.
		if (this.actionCommand == null) {
			this.actionCommand = "";
		}
	}

	public void addActionListener(ActionListener l) {
		if (l == null) {
			return;
		}
		// AWTEventMulticaster chains listeners into one; the field stays null until the first add,
		// which change and click check before firing.
		actionListener = AWTEventMulticaster.add(actionListener, l);
	}

	public void removeActionListener(ActionListener l) {
		if (l == null) {
			return;
		}
		actionListener = AWTEventMulticaster.remove(actionListener, l);
	}

	public Edit() {
		super();
		// keyTyped inserts only characters found in alphabet; editing keys go through
		// raspuiFocusPlay in keyPressed, the same path as control codes played by FocusControl.
		keyAdapter = new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				char c = e.getKeyChar();
				if (alphabet.contains("" + c)) {
					// addChar already advances the caret
					addChar("" + c);
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_LEFT) {
					raspuiFocusPlay(FocusControlCode.Left, "");
				}
				if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
					raspuiFocusPlay(FocusControlCode.Right, "");
				}
				if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
					raspuiFocusPlay(FocusControlCode.Backspace, "");
				}
				if (e.getKeyCode() == KeyEvent.VK_DELETE) {
					raspuiFocusPlay(FocusControlCode.Delete, "");
				}
			}
		};
		focusControl = FocusControl.getFocusControl(this);
		setFont(defaultDesigntimeFont);
		setBackground(Color.DARK_GRAY);
		setForeground(Color.white);
		addMouseListener(mouseAdapter);
		addMouseMotionListener(mouseAdapter);
		addKeyListener(keyAdapter);
		setPreferredSize(new Dimension(150, 60));
		setFocusable(true);
		requestFocusInWindow(true);
		// An AWT focus gain is forwarded to the shared FocusControl so its focused client and this
		// Edit's raspuiFocused flag stay in step.
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				FocusControl focusControl = FocusControl.getFocusControl(Edit.this);
				focusControl.changeFocus(Edit.this);
			}
		});
	}

	public void change() {
		// Runs after each insertion or control-code edit: hints are processed first, then
		// listeners get an event carrying actionCommand.
		HintDispatch.proceed();

		// action listener
		if (actionListener != null) {
			actionListener.actionPerformed(new ActionEvent(this, 0, actionCommand, 0));
		}
	}

	public int getMargin() {
		return margin;
	}

	public void setMargin(int margin) {
		this.margin = margin;
	}

	public String getText() {
		return text;
	}

	protected String getDisplayableText() {
		return text;
	}

	public void setText(String text) {
		if (text == null) {
			text = "";
		}
		String textBeforeUpdate = this.text;
		this.text = text;
		// The caret goes to the end. With a mask, the previous text is the fallback if the new
		// text is rejected; without a mask, input listeners are not consulted here.
		caretPosition = text.length();
		if (mask != null) {
			applyMasksAndFilters(textBeforeUpdate);
		}
		repaint();
	}

	@Override
	public Color getBackground() {
		// Darkened while the mouse is held, which gives press feedback to both the outer box and
		// the text, since paint uses this color for both.
		return mouseDown ? super.getBackground().darker() : super.getBackground();
	}

	/**
	 * returns true if focused, if text is empty or if text is valid
	 */
	private boolean isValidForDisplay() {
		if (raspuiFocused) {
			return true;
		}
		if (text == null) {
			return true;
		}
		if (text.length() == 0) {
			return true;
		}
		ValidationError err = null;
		// A missing default validator counts as valid; only a returned error makes paint fill the
		// outer box red.
		Validator validator = Validator.getDefaultValidator();
		if (validator != null) {
			err = validator.validateComponent(this);
		} 
		return err == null;
	}
	
	/**
	 * False at design time, when paint adds a dashed outline around the bounds; useInRuntime sets
	 * it once.
	 */
	boolean runtimeUse = false;
	
	Color clMaskedBackground = new Color(0.85f, 0.85f, 0.85f, 1.0f);
	Color clMaskedForeground = new Color(1.00f, 1.00f, 1.00f, 1.0f);
	Color clMaskedText = new Color(0.60f, 0.60f, 0.60f, 1.0f);
	Color clTextOverMask = new Color(0.10f, 0.10f, 0.10f, 1.0f);
	
	@Override
	protected void paintComponent(Graphics g) {
		String displayText = getDisplayableText();
		if (displayText == null) {
			displayText = "";
		}
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(isValidForDisplay() ? getBackground() : Color.red);
		// The outer box leaves an 8 px strip on the right, where the required-field asterisk is
		// drawn.
		g.fillRect(
			margin, 
			margin, 
			getWidth() - margin - margin - 8, 
			getHeight() - margin - margin);
		// inner area
		if (isMasked()) {
			g.setColor(clMaskedBackground);
		} else {
			g.setColor(raspuiFocused ? getFocusColor() : getForeground());
		}
		// Inset 2 px on every side of the outer box, leaving a 2 px border in the outer color.
		g.fillRect(
			margin + 2, 
			margin + 2, 
			getWidth() - margin - margin - 4 - 8, 
			getHeight() - margin - margin - 4);
		// text
		if (caretPosition < 0) {
			// Clamped here as well because substring below would throw for a caret outside the
			// displayed text.
			caretPosition = 0;
		}
		if (caretPosition > displayText.length()) {
			caretPosition = displayText.length();
		}
		g.setColor(getBackground());
		g.setFont(getFont());
		FontMetrics fm = g.getFontMetrics();
		// Centers the ascent in the inner area. Example: height 60, margin 10, ascent 16 gives
		// fontMargin (60-20-4-16)/2 = 10, baseline 60-10-4-10 = 36 and textX 60-36 = 24.
		int fontMargin = (getHeight() - margin - margin - 4 - fm.getAscent()) / 2;
		int baseline = getHeight() - margin - 4 - fontMargin;
		int textX = getHeight() - baseline;

		// mask fixed positions
		if (isMasked()) {
			// Token i spans the width of i spaces up to i+1 spaces, so the slots line up with
			// typed characters only in a monospace font, which useInRuntime picks when a mask is
			// set. Editable slots get a light box, and the box under the caret takes the focus
			// color while focused. Constant tokens past the typed text show their replacement
			// character in gray.
			MaskToken[] tokens = mask.getTokens();
			for (int i = 0; i < tokens.length; i++) {
				MaskToken token = tokens[i];
				int dx = textX + fm.stringWidth(StringUtils.repeat(' ', i));
				int nextDx = textX + fm.stringWidth(StringUtils.repeat(' ', i+1));
				int dw = nextDx - dx;
				if (!token.isConstant()) {
					g.setColor(raspuiFocused && (i == caretPosition) ? getFocusColor() : clMaskedForeground);
					g.fillRect(dx, 4, dw - 1, getHeight() - 9);
				} else if (displayText.length() <= i) {
					g.setColor(clMaskedText);
					g.drawString("" + ((ConstantToken) token).getReplacementCharacter(), dx, baseline);
				}
			}
			g.setColor(clTextOverMask);
		}

		g.drawString(displayText, textX, baseline);
		// caret
		int caretX = textX + fm.stringWidth(displayText.substring(0, caretPosition));
		if (raspuiFocused && !caretBlink) {
			g.drawLine(
					caretX,
					baseline + 2,
					caretX,
					baseline - g.getFont().getSize() + fm.getDescent()
			);
		}
		// required
		if (markRequired) {
			g.setFont(defaultDesigntimeFont);
			// Placed 4 px to the right of the outer box, inside the reserved 8 px strip, a third
			// of the way down.
			g.drawString("*", getWidth() - margin - 8 + 4, (getHeight() / 3));
		}
		if (!runtimeUse) {
			float[] dash = { 5.0f, 5.0f };
			g2d.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1f, dash, 0f)
			);
			g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		}
	}

	public void useInRuntime() {
		// Returns while the enclosing TouchScreen is still in design mode. runtimeUse is set
		// before any change, so the margin doubling and the parent listener registration happen at
		// most once.
		var touchScreen = TouchScreen.find(this);
		if (touchScreen != null && !touchScreen.isRuntimeUse()) {
			return;
		}
		if (runtimeUse) {
			return;
		}
		runtimeUse = true;
		if (ComponentHelper.isDesignTimeHalfSize(this)) {
			margin *= 2;
		}
		GraphicsThemeIntf gt = GraphicsTheme.getGraphicsThemeIntf();
		if (gt != null) {
			// The font is chosen from the mask present at this moment; a mask set later does not
			// switch fonts.
			setFont(mask != null ? gt.getMonospaceFont(Font.PLAIN) : gt.getDefaultFont(Font.PLAIN));
		}
		if (gt != null && isThemeColors()) {
			setForeground(gt.getDefaultForeground(themeColorAspect));
			setBackground(gt.getDefaultBackground(themeColorAspect));
		}
		// A parent that implements ActionListener is wired up automatically to receive change and
		// click events.
		if (getParent() instanceof ActionListener) {
			addActionListener((ActionListener) getParent());
		}
	}

	boolean mouseDown = false;

	/**
	 * A press takes focus asynchronously and darkens the background. A release records the click
	 * in RaspuiActionBuffer, ignoring any failure, and fires click only after a press seen by this
	 * adapter.
	 */
	MouseAdapter mouseAdapter = new MouseAdapter() {
		@Override
		public void mousePressed(MouseEvent e) {
			mouseDown = true;
			focus();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (mouseDown) {
				try {
					RaspuiActionBuffer.click(Edit.this, e.getX(), e.getY());
				} catch (Exception e1) {
				}
				click();
			}
			mouseDown = false;
			repaint();
		}
			
	};

	public void click() {
		if (actionListener != null) {
			actionListener.actionPerformed(new ActionEvent(this, 0, actionCommand == null ? text : actionCommand));
		}
	}
	
	/**
	 * Characters that keyTyped and addChar accept, including space and Polish letters; in addChar
	 * a null or empty alphabet accepts any input.
	 */
	String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_@'.,\"&*()[] /+ąćęłńóśźżĄĆĘŁŃÓŚŹŻ";
	
	KeyAdapter keyAdapter;

	public String getAlphabet() {
		return alphabet;
	}

	public void setAlphabet(String alphabet) {
		this.alphabet = alphabet;
	}

	public void addChar(String s) {
		// Example: text "abd", caret 2, s "c" gives before "ab", after "d", text "abcd" and caret
		// 3. With a mask, applyMasksAndFilters then moves the caret to the end of the accepted
		// text.
		if (s.length() == 0) {
			return;
		}
		if (alphabet != null && alphabet.length() > 0 && !alphabet.contains(s)) {
			return;
		}
		// ensure edit position
		ensureCaretInRange();
		// all after edit position
		String after = caretPosition < text.length() ? text.substring(caretPosition) : "";
		// all before edit position
		ensureCaretInRange();
		String before = caretPosition > 0 ? text.substring(0, caretPosition) : "";
		String textBeforeUpdate = text;
		// update
		text = before + s + after;
		caretPosition++;
		ensureCaretInRange();
		applyMasksAndFilters(textBeforeUpdate);
		repaint();
		change();
	}

	public void ensureCaretInRange() {
		if (caretPosition > text.length()) {
			caretPosition = text.length();
		}
		if (caretPosition < 0) {
			caretPosition = 0;
		}		
	}

	boolean raspuiFocused = false;

	int focusPriority = 0;

	public void focus() {
	    // changeFocus runs later on the event thread, so raspuiFocused is still unchanged when
	    // this method returns.
	    EventQueue.invokeLater(() -> {
	    	focusControl.changeFocus(this);
			repaint();
	    });
	}

	public boolean isRaspuiFocused() {
		return raspuiFocused;
	}

	public void setRaspuiFocused(boolean raspuiFocused) {
		focusControl.changeFocus(this);
	}

	@Override
	public void raspuiFocusGained() {
		// The caret shows at once; requestFocus gets AWT keyboard focus so that keyTyped and
		// keyPressed reach this component.
		caretBlink = false;
		raspuiFocused = true;
		requestFocus();
		repaint();
		HintDispatch.proceed();
	}

	@Override
	public void raspuiFocusLost() {
		raspuiFocused = false;
		repaint();
	}

	@Override
	public int raspuiFocusGetPriority() {
		return focusPriority;
	}

	public int getFocusPriority() {
		return focusPriority;
	}

	public void setFocusPriority(int focusPriority) {
		this.focusPriority = focusPriority;
	}
	
	boolean caretBlink = false;

	@Override
	public void raspuiFocusRepaint() {
		// FocusControl's blink thread toggles this every 500 ms while this Edit is focused; the
		// caret is drawn when it is false.
		caretBlink = !caretBlink;
		repaint();
	}

	@Override
	public void raspuiFocusPlay(FocusControlCode ctrlCode, String ctrlData) {
		// Key returns early because addChar does its own repaint and change. Left and Right past
		// either end are clamped after the switch. Backspace on "abc" with caret 2 gives "ac" with
		// caret 1 and skips the mask and listeners. Delete removes the character at the caret and
		// then, with a mask, revalidates.
		switch (ctrlCode) {
		case Key:
			addChar(ctrlData);
			return;
		case Left:
			caretPosition--;
			break;
		case Right:
			caretPosition++;
			break;
		case Backspace:
			if (caretPosition > 0) {
				int oldCaretPosition = caretPosition;
				text = text.substring(0, --caretPosition) + text.substring(oldCaretPosition);
			}
			break;
		case Delete:
			if (caretPosition < text.length()) {
				text = text.substring(0, caretPosition) + text.substring(caretPosition+1); 
			}
			handleDeleteForMask();
			break;
		}
		ensureCaretInRange();
		caretBlink = false;
		repaint();
		change();
	}

	private Color getFocusColor() {
		// GraphicsTheme falls back to BaseGraphicsTheme when no theme has been set.
		return GraphicsTheme.getGraphicsThemeIntf().getFocusColor();
	}

	public String getValue() {
		return getText();
	}

	RaspuiPage getParentPage() {
		// Walks up the parent chain to the nearest RaspuiPage and returns null if there is none.
		Container c = getParent();
		while (c != null && !(c instanceof RaspuiPage)) {
			c = c.getParent();
		}
		return (RaspuiPage) c;
	}

	/**
	 * Random per-instance id reported in snapshots to identify this element.
	 */
	String guid = UUID.randomUUID().toString();

	public PageElementSnapshot getSnapshot() {
		PageElementSnapshot es = new PageElementSnapshot();
		Point p = SwingUtilities.convertPoint(this, new Point(0, 0), getParentPage());
		es.setX(p.x);
		es.setY(p.y);
		es.setWidth(getWidth());
		es.setHeight(getHeight());
		es.setGuid(guid);
		String name = getName();
		if (name == null) {
			name = getClass().getSimpleName();
		}
		es.setName(name);
		es.setValue(getValue());
		return es;
	}

	@Override
	public void debugClick(int x, int y) {
		// Simulates a touch: takes focus asynchronously and fires click, but unlike a mouse
		// release it records nothing in RaspuiActionBuffer.
		Point p = new Point(x, y);
		SwingUtilities.convertPointFromScreen(p, this);
		focus();
		click();
	}

	public int getCaretPosition() {
		return caretPosition;
	}

	public void setCaretPosition(int caretPosition) {
		// Not clamped here; paintComponent or the next edit brings it back into range.
		this.caretPosition = caretPosition;
		repaint();
	}

	private void applyMasksAndFilters(String textBeforeUpdate) {
		// validateString's result replaces the text and is followed by the mask's static text from
		// that length; the caret then moves to the end. A null result restores textBeforeUpdate.
		// Listeners run even without a mask and always see the pre-edit text, and the caret is not
		// readjusted after they change the text.
		if (mask != null) {
			String validPart = mask.validateString(text);
			if (validPart != null) {
				text = validPart + mask.getStaticTextAfter(validPart.length());
				setCaretPosition(text.length());
			} else {
				text = textBeforeUpdate;
			}
		}
		for (EditInputListener inputListener : inputListeners) {
			text = inputListener.textChanged(textBeforeUpdate, text);
		}
	}

	private void handleDeleteForMask() {
		if (mask == null) {
			return;
		}
		// Unlike applyMasksAndFilters, the result is stored directly, with no static text appended
		// and no listeners consulted.
		text = mask.validateString(text);
	}

	private boolean isMasked() {
		return mask != null;
	}

}
