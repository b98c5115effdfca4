/*
 * Grid size, per-cell key definition and separator offsets read by ExtendedKeyboard.
 */
package dgs.kiosks.sdk.ui.components.keyboards.extended;

public interface KeyboardLayout {

    int getRows();

    int getColumns();

    void defineKey(KeyboardKey key);

    int getGapVerticalTotal(int beforeColumn);

    int getGapHorizontalTotal(int beforeRow);

}
