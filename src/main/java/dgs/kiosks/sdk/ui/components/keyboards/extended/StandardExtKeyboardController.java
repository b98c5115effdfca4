/*
 * Maps view names to KeyboardLayout instances and answers ExtendedKeyboard's layout requests. The
 * constructor registers nine QWERTY layouts; the map can be changed afterwards through the put,
 * remove and clear methods or the map returned by getLayouts. A null or unregistered view name
 * resolves to a cached empty layout with no rows or columns.
 */
package dgs.kiosks.sdk.ui.components.keyboards.extended;

import dgs.kiosks.sdk.ui.components.keyboards.extended.layouts.QwertyCapsNormalLayout;
import dgs.kiosks.sdk.ui.components.keyboards.extended.layouts.QwertySimpleLangLayout;
import dgs.kiosks.sdk.ui.components.keyboards.extended.layouts.QwertySimpleLangShiftLayout;
import dgs.kiosks.sdk.ui.components.keyboards.extended.layouts.QwertySimpleNormalLayout;
import dgs.kiosks.sdk.ui.components.keyboards.extended.layouts.QwertySimpleShiftLayout;
import dgs.kiosks.sdk.ui.components.keyboards.extended.layouts.QwertyWideLangLayout;
import dgs.kiosks.sdk.ui.components.keyboards.extended.layouts.QwertyWideLangShiftLayout;
import dgs.kiosks.sdk.ui.components.keyboards.extended.layouts.QwertyWideNormalLayout;
import dgs.kiosks.sdk.ui.components.keyboards.extended.layouts.QwertyWideShiftLayout;

import java.util.Map;
import java.util.TreeMap;

public class StandardExtKeyboardController implements KeyboardController {

    /**
     * Created on the first getInstance call and reused; ExtendedKeyboard uses it when no
     * controller is set.
     */
    static StandardExtKeyboardController instance;

    public static StandardExtKeyboardController getInstance() {
        if (instance == null) instance = new StandardExtKeyboardController();
        return instance;
    }

    /**
     * Sorted by view name; one layout object per name, shared by every keyboard that uses this
     * controller.
     */
    private final TreeMap<String, KeyboardLayout> layouts;

    /**
     * Symbol, full, numeric and fractal view names get no entry here, so they resolve to the empty
     * layout unless registered later.
     */
    public StandardExtKeyboardController() {
        layouts = new TreeMap<>();

        layouts.put(StandardKeyboardView.QWERTY_SIMPLE_NORMAL, new QwertySimpleNormalLayout());

        layouts.put(StandardKeyboardView.QWERTY_SIMPLE_SHIFT, new QwertySimpleShiftLayout());

        layouts.put(StandardKeyboardView.QWERTY_SIMPLE_LANG, new QwertySimpleLangLayout());

        layouts.put(StandardKeyboardView.QWERTY_SIMPLE_LANG_SHIFT, new QwertySimpleLangShiftLayout());

        layouts.put(StandardKeyboardView.QWERTY_CAPS_NORMAL, new QwertyCapsNormalLayout());

        layouts.put(StandardKeyboardView.QWERTY_WIDE_NORMAL, new QwertyWideNormalLayout());

        layouts.put(StandardKeyboardView.QWERTY_WIDE_SHIFT, new QwertyWideShiftLayout());

        layouts.put(StandardKeyboardView.QWERTY_WIDE_LANG, new QwertyWideLangLayout());

        layouts.put(StandardKeyboardView.QWERTY_WIDE_LANG_SHIFT, new QwertyWideLangShiftLayout());
    }

    /**
     * Returns the live map, so changes through it affect later lookups.
     */
    public TreeMap<String, KeyboardLayout> getLayouts() {
        return layouts;
    }

    public int layoutCount() {
        return layouts.size();
    }

    public KeyboardLayout get(String key) {
        return layouts.get(key);
    }

    public void putAllLayouts(Map<? extends String, ? extends KeyboardLayout> m) {
        layouts.putAll(m);
    }

    /**
     * Returns the layout previously registered under the name, or null.
     */
    public KeyboardLayout putLayout(String key, KeyboardLayout value) {
        return layouts.put(key, value);
    }

    public KeyboardLayout removeLayout(String key) {
        return layouts.remove(key);
    }

    public void clearLayouts() {
        layouts.clear();
    }

    /**
     * Ignores the keyboard argument; the result depends on the view name alone.
     */
    @Override
    public KeyboardLayout getLayout(KeyboardIntf keyboard, String view) {
        KeyboardLayout layout = view == null ? null : layouts.get(view);

        if (layout == null) return getEmptyLayout();

        return layout;
    }

    KeyboardLayout emptyLayout = null;

    /**
     * Built once and cached; defineKey does nothing and every count and gap is 0, so a keyboard
     * using it shows no keys.
     */
    private KeyboardLayout getEmptyLayout() {
        if (emptyLayout == null) emptyLayout = new KeyboardLayout() {

            @Override
            public int getRows() {
                return 0;
            }

            @Override
            public int getColumns() {
                return 0;
            }

            @Override
            public void defineKey(KeyboardKey key) {

            }

            @Override
            public int getGapVerticalTotal(int beforeColumn) {
                return 0;
            }

            @Override
            public int getGapHorizontalTotal(int beforeRow) {
                return 0;
            }

        };
        return emptyLayout;
    }

}
