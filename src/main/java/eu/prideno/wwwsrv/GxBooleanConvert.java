/*
 * Maps a boolean to one of two fixed texts, chosen per constant.
 */
package eu.prideno.wwwsrv;

/** Boolean modifiers of Gx values (!bool-X) */
public enum GxBooleanConvert {
    TrueFalse("true", "false"),
    YesNo("Yes", "No"),
    Checkbox("checked", "");

    private final String yes;
    private final String no;

    GxBooleanConvert(String yes, String no) {
        this.yes = yes;
        this.no = no;
    }

    /**
     * A missing value counts as false: Checkbox gives "checked" only for a present true value,
     * otherwise "".
     */
    public String convert(boolean hasValue, boolean value) {
        return hasValue && value ? yes : no;
    }
}
