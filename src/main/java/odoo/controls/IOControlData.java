/*
 * Defines the contract for a single-value form control. The owner sets the column, label, hint,
 * look and editable state, then calls initControl to build the views. After that, values flow in
 * through setValue and out through getValue, and a listener is told whenever a value is set.
 */
package odoo.controls;

import android.view.View;

import com.sylaria.core.orm.fields.OColumn;

/**
 * A form control that shows one value, editable or read-only (e.g. AutoCompleteFields).
 */
public interface IOControlData {

    /**
     * Told when the control's value is set.
     */
    interface ValueUpdateListener {
        void onValueUpdate(Object value);
    }

    void setValue(Object value);

    Object getValue();

    void setEditable(Boolean editable);

    Boolean isEditable();

    void setLabelText(String label);

    String getLabel();

    void setHint(String hint);

    void setColumn(OColumn column);

    /**
     * Builds the control's views for the current editable state.
     */
    void initControl();

    View getFieldView();

    void setError(String error);

    void setValueUpdateListener(ValueUpdateListener listener);

    Boolean isControlReady();

    void resetData();

    /**
     * Text size (px, -1 for the default), text appearance (-1 for none) and text colour used by
     * the next initControl.
     */
    void setResource(float textSize, int appearance, int color);
}
