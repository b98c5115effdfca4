/*
 * Base type for one mask position: tests a character and reports whether it is fixed.
 */
package dgs.kiosks.sdk.ui.components.edit;

public abstract class MaskToken
{
    public abstract void process(char c);
    public abstract boolean isConstant();

    public abstract boolean checkChar(char c);
}
