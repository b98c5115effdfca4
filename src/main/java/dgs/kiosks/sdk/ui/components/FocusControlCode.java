/*
 * Codes played to a focused client: insert a character, move the caret, or delete.
 */
package dgs.kiosks.sdk.ui.components;

public enum FocusControlCode {

	Key,

	Left,

	Right,

	Backspace,

	Delete

}
