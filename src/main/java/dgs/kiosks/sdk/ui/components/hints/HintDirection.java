/*
 * Names the side of its target on which a hint bubble is placed.
 */
package dgs.kiosks.sdk.ui.components.hints;

public enum HintDirection {
    Left,
    Top,
    Right,
    Bottom,
    Hook
}
