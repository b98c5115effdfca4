package dgs.kiosks.sdk.ui.components;

/**
 * An Edit that shows one bullet per character.
 */
public class PasswordEdit extends Edit {

    @Override
    protected String getDisplayableText() {
        // Length counts UTF-16 units, so a surrogate pair shows as two bullets.
        return "\u2022".repeat(getText().length());
    }

}
