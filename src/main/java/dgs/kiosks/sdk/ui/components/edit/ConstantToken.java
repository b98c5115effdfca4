/*
 * Mask token for one fixed character: it reports itself as constant, accepts only that exact
 * character, and exposes it so the mask can supply static text.
 */
package dgs.kiosks.sdk.ui.components.edit;

public class ConstantToken extends MaskToken
{
    char characterToReplaceWith;

    public ConstantToken(char characterToReplaceWith)
    {
        this.characterToReplaceWith = characterToReplaceWith;
    }
    public char getReplacementCharacter()
    {
        return characterToReplaceWith;
    }
    @Override
    public void process(char c)
    {
        // TODO -  implement it
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isConstant()
    {
        return true;
    }

    @Override
    public boolean checkChar(char c)
    {
        // The comparison is exact and case-sensitive, so a constant 'A' rejects 'a'.
        if (c == characterToReplaceWith)
            return true;
        else
            return false;
    }


}
