/*
 * Parses a mask string once into one token per position, then uses those tokens to trim user input
 * and to find the fixed characters around a caret position. validateString checks each input
 * character against the token at the same index. The static-text helpers read runs of consecutive
 * ConstantToken entries in either direction.
 */
package dgs.kiosks.sdk.ui.components.edit;

import java.util.ArrayList;
import java.util.List;

public class EditMask
{
    final String asText;
    final MaskToken[] tokens;
    
    public EditMask(String maskText)
    {
        asText = maskText;

        tokens = parseMask(maskText);
    }

    public String getAsText()
    {
        return asText;
    }
    
    /**
     * '9' becomes a digit token, a backslash makes the next character a literal constant, and any
     * other character is a constant; for example "99-99" yields digit, digit, '-', digit, digit,
     * and "\9" yields a constant '9'.
     */
    private MaskToken[] parseMask(String maskText)
    {
        MaskToken[] resultArray;
        List<MaskToken> tokensFound = new ArrayList<MaskToken>();

        for (int charIndexInMask = 0; charIndexInMask < maskText.length(); charIndexInMask++)
        {
            char currentChar = maskText.charAt(charIndexInMask);

            switch (currentChar)
            {

                case '9':
                    tokensFound.add(new AnyDigitToken());
                    break;

                case '\\':
                    charIndexInMask++;
                    currentChar = maskText.charAt(charIndexInMask);
                    //TODO - error checking?

                    // just add the next character as constant token
                    tokensFound.add(new ConstantToken(currentChar));

                    break;

                // Everything from the first unescaped ';' onward is ignored, so "99;x" yields only
                // two digit tokens.
                case ';':
                    // Parsing stopped!

                    resultArray = new MaskToken[tokensFound.size()];
                    tokensFound.toArray(resultArray);
                    return resultArray;

                default:
                    tokensFound.add(new ConstantToken(currentChar));
                    break;
            }
        }

        resultArray = new MaskToken[tokensFound.size()];
        tokensFound.toArray(resultArray);
        return resultArray;
    }

    public MaskToken[] getTokens()
    {
        return tokens;
    }

    /**
     * Returns the longest prefix that fits the mask: with mask "99-99", input "12-3x" gives
     * "12-3", input "12345" gives "12" because '3' fails the '-' token, and input longer than the
     * mask is cut to the mask length.
     */
    public String validateString(String string)
    {
        for (int i = 0; i < string.length() && i < tokens.length; i++)
        {
            if (!tokens[i].checkChar(string.charAt(i)))
            {
                return string.substring(0, i);
            }
        }

        if (tokens.length < string.length())
            return string.substring(0, tokens.length);

        return string;
    }

    /**
     * Collects consecutive constants from position onward; with mask "99-/99", position 2 gives
     * "-/", while a digit token at position or a position past the end gives an empty string.
     */
    public String getStaticTextAfter(int position)
    {
        String staticText = ""; 
        while (position < tokens.length && tokens[position].isConstant())
        {
            // The cast relies on isConstant returning true only for ConstantToken.
            staticText = staticText + ((ConstantToken)tokens[position]).getReplacementCharacter();
            position++;
        }
        return staticText;
    }

    /**
     * Walks backwards from position - 1 down to index 0, so characters come out in reverse order.
     */
    public String getStaticTextBefore(int position)
    {
        String staticText= "";
        // A position at or beyond the token count returns an empty string, even when constants end
        // the mask.
        if (position >= tokens.length) return staticText;
        
        while (position - 1 >= 0 && tokens[position - 1].isConstant())
        {
            staticText = staticText + ((ConstantToken)tokens[position - 1]).getReplacementCharacter();
            position--;
        }
        return staticText;
    }


    

}
