/*
 * Names the keyboard views: the enum constants are the starting views an ExtendedKeyboard can use
 * by name, and the string constants are the keys under which controllers register layouts.
 */
package dgs.kiosks.sdk.ui.components.keyboards.extended;

public enum StandardKeyboardView {

    SimpleNormal,
    WideNormal,
    FullNormal,
    Numeric,
    Fractal,
    CapsNormal;

    /**
     * SimpleNormal, WideNormal, CapsNormal, FullNormal, Numeric and Fractal have the same text as
     * the enum constant names, so getView's name() result finds layouts registered under these
     * keys.
     */
    public static final String QWERTY_SIMPLE_NORMAL = "SimpleNormal";
    public static final String QWERTY_SIMPLE_SHIFT = "SimpleShift";
    public static final String QWERTY_SIMPLE_LANG = "SimpleLang";
    public static final String QWERTY_SIMPLE_LANG_SHIFT = "SimpleLangShift";
    public static final String QWERTY_SIMPLE_SYMBOL = "SimpleSymbol";
    public static final String QWERTY_CAPS_NORMAL = "CapsNormal";

    public static final String QWERTY_WIDE_NORMAL = "WideNormal";
    public static final String QWERTY_WIDE_SHIFT = "WideShift";
    public static final String QWERTY_WIDE_LANG = "WideLang";
    public static final String QWERTY_WIDE_LANG_SHIFT = "WideLangShift";
    public static final String QWERTY_WIDE_SYMBOL = "WideSymbol";

    public static final String QWERTY_FULL_NORMAL = "FullNormal";
    public static final String QWERTY_FULL_SHIFT = "FullShift";
    public static final String QWERTY_FULL_LANG = "FullLangSpecific";
    public static final String QWERTY_FULL_SYMBOL = "FullSymbol";

    public static final String NUMERIC = "Numeric";

    public static final String FRACTAL = "Fractal";

}
