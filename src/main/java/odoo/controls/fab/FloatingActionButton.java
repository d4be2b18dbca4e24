/*
 * Draws an image button on a filled circle in the app's primary colour and lets callers show or
 * hide it. Every constructor builds the circle in code, so it replaces any background given in
 * layout attributes.
 */
package odoo.controls.fab;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.sylaria.R;

/**
 * A round image button floating over a screen, filled with the app's primary colour.
 */
public class FloatingActionButton extends ImageButton {

    /**
     * Normal: the button stays shown. Reverse: a scroll listener shows and hides it as the list
     * moves (see ReverseDirectionScrollListener).
     */
    public enum Direction {
        Normal, Reverse
    }

    public FloatingActionButton(Context context) {
        super(context);
        init(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(ContextCompat.getColor(context, R.color.primary));
        // Set after the super constructor has run, so it overrides a background taken from XML
        // attributes.
        setBackground(circle);
        // CENTER draws the icon at its own size instead of scaling it to fill the circle.
        setScaleType(ScaleType.CENTER);
    }

    public void setDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }

    /**
     * Hides the button (true) or shows it again (false).
     */
    public void hide(boolean hide) {
        // GONE also frees the button's layout space, unlike INVISIBLE.
        setVisibility(hide ? GONE : VISIBLE);
    }
}
