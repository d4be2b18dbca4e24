/*
 * Supplies the typeface for control texts, created on each call from the system's light sans-serif
 * family.
 */
package odoo.controls;

import android.graphics.Typeface;

/**
 * Shared look of the form controls.
 */
public final class OControlHelper {

    private OControlHelper() {
    }

    /**
     * The light sans-serif face used for control texts.
     */
    public static Typeface lightFont() {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }
}
