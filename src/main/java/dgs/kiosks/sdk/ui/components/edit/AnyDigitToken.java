/*
 * Mask token for an editable position that accepts a digit and is not fixed text.
 */
package dgs.kiosks.sdk.ui.components.edit;

public class AnyDigitToken extends MaskToken
{

    @Override
    public void process(char c)
    {
        // TODO -  implement it?
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isConstant()
    {
        return false;
    }

    @Override
    public boolean checkChar(char c)
    {
        // Character.isDigit also accepts Unicode digits from other scripts, not only '0' to '9'.
        if (Character.isDigit(c))
            return true;
        else
            return false;
    }

}
