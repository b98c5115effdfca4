package dgs.kiosks.sdk.ui.components;

/**
 * A component whose text is the default value of its Language lookup.
 */
public interface ITranslatable {

    /**
     * Label passes itself to Language.get, so this is read on every paint.
     */
    String getText();

}
