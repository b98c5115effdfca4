/*
 * Describes a keyboard as a grid of key definitions filled by a builder-style API and read back
 * through KeyboardLayout. Callers add keys and gaps left to right with addKey and addGap and move
 * down with nextRow; a cursor tracks the next free cell. ExtendedKeyboard later asks defineKey for
 * each cell, which copies the stored label, span and action onto the key or hides it. Separator
 * sizes are kept as running totals so layout can offset a column or row by all gaps before it.
 */
package dgs.kiosks.sdk.ui.components.keyboards.extended;

import dgs.kiosks.sdk.ui.components.FocusControl;
import dgs.kiosks.sdk.ui.components.FocusControlCode;

public class BaseKeyboardLayout implements KeyboardLayout {

    int rows;
    int columns;

    /**
     * Label, span and press action for one grid cell, copied onto a KeyboardKey by defineKey.
     */
    class BasicKeyDefinition {
        String display;
        int span;

        void defineKey(KeyboardKey key) {
            key.setAction(action);
            key.setDisplayValue(display);
            key.setSpan(span);
        }

        public BasicKeyDefinition(String display, int span, KeyboardListener action) {
            this.display = display;
            this.span = span;
            this.action = action;
        }

        KeyboardListener action;
    }

    /**
     * Indexed [row][column]; cells covered by a wider key's span or skipped by addGap stay null.
     */
    BasicKeyDefinition[][] definitions;

    public BaseKeyboardLayout(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
        definitions = new BasicKeyDefinition[rows][columns];
        // One slot more than rows or columns, so a separator can sit before the first index or
        // after the last.
        hGaps = new int[rows + 1];
        vGaps = new int[columns + 1];
        hGapsTotal = new int[rows + 1];
        vGapsTotal = new int[columns + 1];
    }

    @Override
    public int getRows() {
        return rows;
    }

    @Override
    public int getColumns() {
        return columns;
    }

    @Override
    public void defineKey(KeyboardKey key) {
        int row = key.getRow();
        int column = key.getColumn();
        // Cells outside the grid or without a definition are hidden, which is how spanned-over and
        // gap cells disappear.
        if (row < rows && column < columns && definitions[row][column] != null) {
            definitions[row][column].defineKey(key);
        } else {
            key.setVisible(false);
        }
    }

    /**
     * Cursor for the next addKey; every addKey and addGap moves it right by the span, and nextRow
     * resets the column. Going past rows or columns throws ArrayIndexOutOfBoundsException.
     */
    int currentRow = 0;
    int currentColumn = 0;

    public final void addKey(String display) {
        definitions[currentRow][currentColumn] = new BasicKeyDefinition(display, 1, basicKeyAction(display, FocusControlCode.Key));
        currentColumn++;
    }

    public final void addKey(String display, int span) {
        definitions[currentRow][currentColumn] = new BasicKeyDefinition(display, span, basicKeyAction(display, FocusControlCode.Key));
        currentColumn += span;
    }

    public final void addKey(String display, String value) {
        definitions[currentRow][currentColumn] = new BasicKeyDefinition(display, 1, basicKeyAction(value, FocusControlCode.Key));
        currentColumn++;
    }

    /**
     * Control-code keys carry no text; basicKeyAction turns the null into an empty string.
     */
    public final void addKey(String display, FocusControlCode controlCode) {
        definitions[currentRow][currentColumn] = new BasicKeyDefinition(display, 1, basicKeyAction(null, controlCode));
        currentColumn++;
    }

    public final void addKey(String display, KeyboardListener action) {
        definitions[currentRow][currentColumn] = new BasicKeyDefinition(display, 1, action);
        currentColumn++;
    }

    public final void addKey(String display, String value, int span) {
        definitions[currentRow][currentColumn] = new BasicKeyDefinition(display, span, basicKeyAction(value, FocusControlCode.Key));
        currentColumn += span;
    }

    public final void addKey(String display, FocusControlCode controlCode, int span) {
        definitions[currentRow][currentColumn] = new BasicKeyDefinition(display, span, basicKeyAction(null, controlCode));
        currentColumn += span;
    }

    public final void addKey(String display, KeyboardListener action, int span) {
        definitions[currentRow][currentColumn] = new BasicKeyDefinition(display, span, action);
        currentColumn += span;
    }

    public final void addGap() {
        currentColumn++;
    }

    public final void addGap(int span) {
        currentColumn += span;
    }

    public final void nextRow() {
        currentRow++;
        currentColumn = 0;
    }

    /**
     * The returned listener ignores its key and keyboard arguments and, on each press, fetches the
     * focus control and plays the code with the captured text.
     */
    private KeyboardListener basicKeyAction(String value, FocusControlCode code) {
        if (value == null) value = "";
        final String data = value;
        return (k, s) -> {
            FocusControl focusControl = FocusControl.getFocusControl(null);
            focusControl.playCtrlCode(code, data);
        };
    }

    int[] hGaps;
    int[] vGaps;
    int[] hGapsTotal;
    int[] vGapsTotal;

    /**
     * Stores the gap and recomputes every running total, so separators can be added in any order
     * and a repeat call for the same column replaces the size. With 3 columns,
     * addVerticalSeparator(1, 10) gives totals 0, 10, 10, 10.
     */
    public final void addVerticalSeparator(int beforeColumn, int size) {
        vGaps[beforeColumn] = size;
        int p = 0;
        for (int i = 0; i <= columns; i++) {
            p += vGaps[i];
            vGapsTotal[i] = p;
        }
    }

    public final void addHorizontalSeparator(int beforeRow, int size) {
        hGaps[beforeRow] = size;
        int p = 0;
        for (int i = 0; i <= rows; i++) {
            p += hGaps[i];
            hGapsTotal[i] = p;
        }
    }

    /**
     * Sum of all vertical separator sizes up to and including the one before the given column;
     * pass the column count for the total width taken by gaps.
     */
    @Override
    public int getGapVerticalTotal(int beforeColumn) {
        return vGapsTotal[beforeColumn];
    }

    @Override
    public int getGapHorizontalTotal(int beforeRow) {
        return hGapsTotal[beforeRow];
    }

}
