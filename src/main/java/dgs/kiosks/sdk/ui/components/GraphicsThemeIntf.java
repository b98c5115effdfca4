package dgs.kiosks.sdk.ui.components;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

/**
 * This is GUI design and graphics theme interface which could be implemented to define  
 * color scheme and fonts used by all visual components of SDK
 */
public interface GraphicsThemeIntf {

	public void paintBackground(Graphics2D g2d, String background);

	public Color getTouchColor();

	public boolean isAntialiasing();

	public int getTimerInterval();

	/**
	 * @param aspect color aspect of the component
	 */
	public Color getDefaultForeground(int aspect);

	/**
	 * Used for the focused inner area, caret cell and focus highlight.
	 */
	public Color getFocusColor();

	/**
	 * @param aspect color aspect of the component
	 */
	public Color getDefaultBackground(int aspect);

	/**
	 * @param variant font variant
	 */
	public Font getDefaultFont(int variant);

	/**
	 * Edit uses this font for masked input so mask cells line up with the characters.
	 */
	public Font getMonospaceFont(int variant);

	public int getScreenWidth();

	public int getScreenHeight();

	public boolean isHighContrast();

}
