package dgs.kiosks.sdk.ui.components;

import javax.swing.JLabel;

/**
 * Base of the text components: text, icon, alignment and font as in JLabel; subclasses paint
 * themselves.
 */
public class RaspuiBaseTextComponent extends JLabel {
}
