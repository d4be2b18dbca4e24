/*
 * Binds a set of OField views to one record of a model and reads them back as values for saving.
 * The form finds its fields by walking its view tree on every call, so fields added or removed
 * later are picked up. initForm pushes the edit mode, model, icon tint and a value into each
 * field, and getValues reads the fields back in the same order. Settings made by setEditable and
 * setIconTintColor are kept and applied again to every field on the next initForm.
 */
package odoo.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sylaria.R;
import com.sylaria.core.orm.ODataRow;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.OValues;

import java.util.ArrayList;
import java.util.List;

/**
 * A layout of {@link OField}s (at any depth) for one record of the model named by the layout
 * attribute {@code app:modelName} (e.g. "sylaria.asset"). initForm fills the fields from a record
 * (or the columns' defaults), getValues collects them for OModel.insert/update.
 */
public class OForm extends LinearLayout {

    private String mModelName;
    /**
     * Created lazily by getModel. It stays null when no model name was given, as with the
     * one-argument constructor, which skips init.
     */
    private OModel mModel;
    private Boolean mEditable = false;
    /**
     * Null until setIconTintColor is called, so until then initForm leaves each field's own tint
     * alone.
     */
    private Integer mIconTintColor;

    public OForm(Context context) {
        super(context);
    }

    public OForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public OForm(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OForm);
        // Null when the layout gives no modelName, and getModel then returns null.
        mModelName = a.getString(R.styleable.OForm_modelName);
        a.recycle();
    }

    /**
     * The form's model, built on first use for the current user.
     */
    public OModel getModel() {
        if (mModel == null && mModelName != null) {
            mModel = OModel.get(getContext(), mModelName, null);
        }
        return mModel;
    }

    /**
     * Fills every field from the record, or with its column's default when the record is null.
     */
    public void initForm(ODataRow record) {
        OModel model = getModel();
        for (OField field : getFields()) {
            // Each field gets the edit mode, the model and the tint before its value is set.
            field.setEditable(mEditable);
            field.bind(model);
            if (mIconTintColor != null)
                field.setIconTintColor(mIconTintColor);
            // A null record means a new record, so each field starts from its default instead.
            field.setValue(record != null ? record.get(field.getFieldName())
                    : field.getDefaultValue());
        }
    }

    public void setEditable(Boolean editable) {
        // A null argument counts as false.
        mEditable = editable != null && editable;
        for (OField field : getFields()) {
            field.setEditable(mEditable);
        }
    }

    public void setIconTintColor(int color) {
        // Kept so that initForm can also tint fields it binds after this call.
        mIconTintColor = color;
        for (OField field : getFields()) {
            field.setIconTintColor(color);
        }
    }

    /**
     * The values of all fields by column name (false for an unset value), or null after showing
     * the error on the first required field that is empty.
     */
    public OValues getValues() {
        OValues values = new OValues();
        for (OField field : getFields()) {
            Object value = field.getValue();
            // The first required field without a value stops the scan. Values already collected
            // are dropped, and only that field shows the error.
            if (value == null && field.isRequired()) {
                field.setError(getContext().getString(R.string.form_field_required,
                        field.getLabel()));
                return null;
            }
            // A null value is sent as false, so an unset field "note" gives note=false in the
            // values.
            values.put(field.getFieldName(), value != null ? value : false);
        }
        return values;
    }

    /**
     * The form's fields, in layout order.
     */
    public List<OField> getFields() {
        List<OField> fields = new ArrayList<>();
        collectFields(this, fields);
        return fields;
    }

    private static void collectFields(ViewGroup group, List<OField> fields) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof OField) {
                // A field without a field name is skipped, so it never reaches initForm or
                // getValues.
                if (((OField) child).getFieldName() != null)
                    fields.add((OField) child);
            } else if (child instanceof ViewGroup) {
                // The walk is depth-first, so nested fields keep their on-screen order. Children
                // of an OField itself are not searched.
                collectFields((ViewGroup) child, fields);
            }
        }
    }
}
