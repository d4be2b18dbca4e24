/*
 * Finds a child of a root view by id and changes its visibility, image or text. Every helper
 * checks the found view for null, so an id that is absent from the layout is a silent no-op rather
 * than a crash.
 */
package com.sylaria.core.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Small helpers that change a child view of a root view by id. A missing view is ignored.
 */
public final class OControls {

    private OControls() {
    }

    public static void setGone(View root, int id) {
        View view = root.findViewById(id);
        if (view != null)
            view.setVisibility(View.GONE);
    }

    public static void setVisible(View root, int id) {
        View view = root.findViewById(id);
        if (view != null)
            view.setVisibility(View.VISIBLE);
    }

    public static void setImage(View root, int id, int drawableRes) {
        // The id must belong to an ImageView or one of its subclasses, because a view of another
        // type fails this cast.
        ImageView view = (ImageView) root.findViewById(id);
        if (view != null)
            view.setImageResource(drawableRes);
    }

    /**
     * Shows the text of any object; null shows as an empty text.
     */
    public static void setText(View root, int id, Object text) {
        // The id must belong to a TextView or a subclass such as EditText or Button; any object is
        // shown through toString, so Integer 42 shows "42".
        TextView view = (TextView) root.findViewById(id);
        if (view != null)
            view.setText(text == null ? "" : text.toString());
    }
}
