package dgs.kiosks.sdk.ui.components;

/**
 * called when content of any Edit is changed
 */
public interface EditInputListener {

	/**
	 * The returned string replaces the edit's text, so a listener can change or reject input.
	 */
	public String textChanged(String textBeforeUpdate, String textAfterUpdate);

}
