package eu.prideno.wwwsrv;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.function.UnaryOperator;

/** How values are escaped for the text they are put into */
public class CharsetRestrictions {

    public static final CharsetRestrictions HTML = new CharsetRestrictions(StringEscapeUtils::escapeHtml4);
    /**
     * Leaves values as they are.
     */
    public static final CharsetRestrictions TEXT = new CharsetRestrictions(v -> v);
    /**
     * Doubles single quotes for use inside a quoted SQL literal: O'Neil becomes O''Neil.
     */
    public static final CharsetRestrictions SQL = new CharsetRestrictions(v -> v.replace("'", "''"));

    private final UnaryOperator<String> escape;

    private CharsetRestrictions(UnaryOperator<String> escape) {
        this.escape = escape;
    }

    /** Text of the inner kind placed inside text of the outer kind: the inner escaping applies */
    public CharsetRestrictions(CharsetRestrictions outer, CharsetRestrictions inner) {
        this.escape = inner.escape;
    }

    public String apply(String value) {
        // Null passes through as null for every kind.
        return value == null ? null : escape.apply(value);
    }
}
