/*
 * Holds one key cell: its fixed grid position, the text it shows, its action listener, how many
 * columns it spans and whether it is visible. Everything except the position can be changed after
 * the key is created.
 */
package dgs.kiosks.sdk.ui.components.keyboards.extended;

/**
 * One key cell of an ExtendedKeyboard, filled in by the layout.
 */
public class KeyboardKey {

    private final int row;
    private final int column;
    /**
     * Null until setAction is called.
     */
    private KeyboardListener action;
    private String displayValue = "";
    /**
     * Width in grid columns; a new key covers one.
     */
    private int span = 1;
    private boolean visible = true;

    public KeyboardKey(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public KeyboardListener getAction() {
        return action;
    }

    public void setAction(KeyboardListener action) {
        this.action = action;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public int getSpan() {
        return span;
    }

    public void setSpan(int span) {
        this.span = span;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

}
