package dgs.kiosks.sdk.ui.components;

import java.awt.Font;

/**
 * Preset look of a Label: theme font aspect and font style.
 */
public enum LabelType {

    NORMAL(0, Font.PLAIN),
    TITLE(1, Font.BOLD),
    KEY(4, Font.PLAIN),
    /**
     * VALUE shares NORMAL's font aspect and differs only by being bold.
     */
    VALUE(0, Font.BOLD);

    final int fontAspect;
    final int fontStyle;

    LabelType(int fontAspect, int fontStyle) {
        this.fontAspect = fontAspect;
        this.fontStyle = fontStyle;
    }

}
