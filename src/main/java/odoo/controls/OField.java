/*
 * A vertical layout with a label on top and one value view below; the value view is rebuilt
 * whenever the column kind or the editable state changes. The layout attributes give the field
 * name, and bind() later looks up the column in the form's model, picks a kind and rebuilds the
 * control. While read-only, the value lives in mValue; while editing, the value view is the live
 * source and is copied back into mValue when editing ends. setValue normalises every input to one
 * form per kind before showing it.
 */
package odoo.controls;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.sylaria.R;
import com.sylaria.core.orm.ODataRow;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.orm.fields.types.OBoolean;
import com.sylaria.core.orm.fields.types.ODate;
import com.sylaria.core.orm.fields.types.ODateTime;
import com.sylaria.core.orm.fields.types.OInteger;
import com.sylaria.core.orm.fields.types.OSelection;
import com.sylaria.core.orm.fields.types.OText;
import com.sylaria.core.orm.fields.types.OTimestamp;

import java.util.ArrayList;
import java.util.List;

/**
 * One field of an {@link OForm}: a label and a value view chosen by the column type, told its
 * column by the layout attribute {@code app:fieldName} (label: {@code app:fieldLabel}, else the
 * column's label; optional icon: {@code app:fieldIcon}).
 * <p>
 * Editable: text, integer and date columns get an EditText, a selection a Spinner of its labels,
 * a boolean a CheckBox, a many2one a picker listing the related model's rows (its value is the
 * picked row's local _id). Read-only: the text (selection label, related record's name).
 * <p>
 * A many2one pick goes to the {@link IOnChangeCallback} when one is set: the callback decides and
 * sets the value with {@link #setValue(Object)}; without a callback the pick is set at once.
 */
public class OField extends LinearLayout {

    /**
     * Told when the value of a field changes.
     */
    public interface IOnFieldValueChangeListener {
        void onFieldValueChange(OField field, Object value);
    }

    /**
     * The kind chooses the value view; OTHER covers the non-many2one relations and always shows
     * read-only text, even when editable.
     */
    private enum Kind {TEXT, MULTILINE, INTEGER, DATE, SELECTION, BOOLEAN, MANY2ONE, OTHER}

    private String mFieldName;
    private String mLabel;
    private OColumn mColumn;
    private OModel mRelModel;
    /**
     * Stays TEXT until bind() runs, so an unbound field behaves as plain text.
     */
    private Kind mKind = Kind.TEXT;
    /**
     * Boxed, but only ever true or false, because setEditable turns null into false.
     */
    private Boolean mEditable = false;
    /** The current value: null when unset; Integer _id for many2one, String key for selection. */
    private Object mValue;
    /**
     * Holds the selection keys in map order. A Spinner position is an index into this list, so the
     * list must match the label order built in initControl.
     */
    private final List<String> mSelectionKeys = new ArrayList<>();
    private TextView mLabelView;
    private View mValueView;
    private Drawable mIcon;
    private IOnChangeCallback mOnChangeCallback;
    /**
     * Kept so that the listener can be put back on each newly built value view.
     */
    private OnClickListener mClickListener;

    public OField(Context context) {
        super(context);
        init(context, null);
    }

    public OField(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public OField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OField);
            mFieldName = a.getString(R.styleable.OField_fieldName);
            mLabel = a.getString(R.styleable.OField_fieldLabel);
            int icon = a.getResourceId(R.styleable.OField_fieldIcon, 0);
            if (icon != 0) {
                // mutate() gives this field its own drawable state, so tinting its icon leaves
                // other uses of the same resource untouched.
                mIcon = ContextCompat.getDrawable(context, icon).mutate();
            }
            a.recycle();
        }
        mLabelView = new TextView(context);
        mLabelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mLabelView.setCompoundDrawablePadding(8);
        mLabelView.setCompoundDrawablesWithIntrinsicBounds(mIcon, null, null, null);
        addView(mLabelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        updateLabel();
        // A TEXT control is built at once, so the field shows something before bind() runs.
        initControl();
    }

    public String getFieldName() {
        return mFieldName;
    }

    /**
     * Binds the field to its column in the form's model and rebuilds the value view.
     */
    void bind(OModel model) {
        // A null model or a missing fieldName leaves the column null, which makes the field plain
        // TEXT.
        mColumn = (model != null && mFieldName != null) ? model.getColumn(mFieldName) : null;
        mRelModel = null;
        mKind = kindOf(mColumn);
        if (mKind == Kind.MANY2ONE) {
            // The related model supplies the read-only name and the picker rows; displayText and
            // showPicker both cope with a null result.
            mRelModel = model.createInstance(mColumn.getType());
        }
        // The list is cleared first, so rebinding to another column never keeps stale keys.
        mSelectionKeys.clear();
        if (mKind == Kind.SELECTION) {
            mSelectionKeys.addAll(mColumn.getSelectionMap().keySet());
        }
        updateLabel();
        // The kind may have changed, so the view is rebuilt; the current mValue is kept as it is
        // and is not re-normalised for the new kind.
        initControl();
    }

    private static Kind kindOf(OColumn column) {
        if (column == null)
            return Kind.TEXT;
        if (column.getRelationType() == OColumn.RelationType.ManyToOne)
            return Kind.MANY2ONE;
        if (column.getRelationType() != null)
            return Kind.OTHER;
        Class<?> type = column.getType();
        if (type == OSelection.class)
            return Kind.SELECTION;
        if (type == OBoolean.class)
            return Kind.BOOLEAN;
        // All three date types share one EditText with date-time input; no picker is used.
        if (type == ODate.class || type == ODateTime.class || type == OTimestamp.class)
            return Kind.DATE;
        if (type == OInteger.class)
            return Kind.INTEGER;
        if (type == OText.class)
            return Kind.MULTILINE;
        return Kind.TEXT;
    }

    public String getLabel() {
        // The label comes from app:fieldLabel first, then the column's label, then the raw field
        // name, and is empty otherwise.
        if (mLabel != null)
            return mLabel;
        if (mColumn != null)
            return mColumn.getLabel();
        return mFieldName != null ? mFieldName : "";
    }

    private void updateLabel() {
        mLabelView.setText(getLabel());
    }

    boolean isRequired() {
        return mColumn != null && mColumn.isRequired();
    }

    Object getDefaultValue() {
        return mColumn != null ? mColumn.getDefaultValue() : null;
    }

    public void setEditable(Boolean editable) {
        boolean edit = editable != null && editable;
        // An unchanged state returns early, so the view is not rebuilt and in-progress edits stay
        // in place.
        if (edit == mEditable)
            return;
        // When editing ends, the edited value must be captured before initControl replaces the
        // view, or the user's edits would be lost.
        if (mEditable) {
            mValue = readView();
        }
        mEditable = edit;
        initControl();
    }

    public Boolean isEditable() {
        return mEditable;
    }

    public void setOnChangeCallbackListener(IOnChangeCallback callback) {
        mOnChangeCallback = callback;
    }

    /**
     * The listener also gets clicks on the value view (e.g. the barcode field starts the scanner).
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        mClickListener = listener;
        applyClickListener();
    }

    private void applyClickListener() {
        // A Spinner throws on setOnClickListener, and the many2one picker's own listener would be
        // replaced, so both are skipped.
        if (mValueView != null && mKind != Kind.MANY2ONE && mKind != Kind.SELECTION) {
            mValueView.setOnClickListener(mClickListener);
        }
    }

    public void setIconTintColor(int color) {
        if (mIcon != null) {
            // SRC_IN repaints the icon's pixels in the colour while keeping its shape; without
            // app:fieldIcon this does nothing.
            mIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the value: a local _id (or "3", or a [id, name] list) for a many2one, a key for a
     * selection, a boolean, or any value shown as text. null and "false" mean unset.
     */
    public void setValue(Object value) {
        mValue = normalise(value);
        showValue();
    }

    /**
     * The value: null when unset; Integer _id for a many2one, the key for a selection, Boolean for
     * a boolean, Integer for an integer column, else the text.
     */
    public Object getValue() {
        // While editing, the view's current content is the value, so text that is typed but not
        // yet stored is returned.
        return mEditable ? readView() : mValue;
    }

    /**
     * Shows the error on the value view and moves the focus there.
     */
    public void setError(String error) {
        // A Spinner is not a TextView, so a selection's error shows on the label; the CheckBox and
        // the many2one picker are TextViews and take the error themselves.
        TextView target = mValueView instanceof TextView ? (TextView) mValueView : mLabelView;
        target.setError(error);
        target.requestFocus();
    }

    private Object normalise(Object value) {
        // null means false for a boolean and unset for every other kind.
        if (value == null)
            return mKind == Kind.BOOLEAN ? Boolean.FALSE : null;
        switch (mKind) {
            case BOOLEAN:
                // "true" in any case and "1" count as true; anything else, such as "0" or "yes",
                // gives false.
                return value instanceof Boolean ? value : "true".equalsIgnoreCase(value.toString())
                        || "1".equals(value.toString());
            case MANY2ONE: {
                // An [id, name] pair keeps its first item, and an empty list means unset; for
                // example, [3, "x"] becomes 3.
                Object id = value instanceof List ? (((List<?>) value).isEmpty() ? null
                        : ((List<?>) value).get(0)) : value;
                int localId = toInt(id);
                // Ids of 0 or less, and text that is not a number, become unset.
                return localId > 0 ? localId : null;
            }
            default: {
                String text = value.toString();
                // The boolean false, the text "false" and empty text all mean unset.
                if (Boolean.FALSE.equals(value) || text.equals("false") || text.isEmpty())
                    return null;
                // Integer values go through toInt, so "12.7" gives 12 and non-numeric text gives
                // 0.
                if (mKind == Kind.INTEGER)
                    return toInt(value);
                return text;
            }
        }
    }

    private static int toInt(Object value) {
        if (value instanceof Number)
            return ((Number) value).intValue();
        try {
            // The text is parsed as a double and then truncated, so "3" and "3.9" both give 3;
            // null or unparsable text gives 0.
            return value == null ? 0 : (int) Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Rebuilds the value view for the current kind and editable state.
     */
    private void initControl() {
        // The old view is dropped along with anything typed into it, which is why setEditable
        // reads it first.
        if (mValueView != null)
            removeView(mValueView);
        Context context = getContext();
        // A boolean always uses a CheckBox that is enabled only while editing, so read-only mode
        // still shows a tick rather than text.
        if (mKind == Kind.BOOLEAN) {
            CheckBox checkBox = new CheckBox(context);
            checkBox.setEnabled(mEditable);
            mValueView = checkBox;
        } else if (mEditable && mKind == Kind.SELECTION) {
            List<String> labels = new ArrayList<>();
            // The labels follow the mSelectionKeys order, which keeps spinner positions aligned
            // with the keys.
            for (String key : mSelectionKeys)
                labels.add(mColumn.getSelection(key));
            Spinner spinner = new Spinner(context);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                    android.R.layout.simple_spinner_item, labels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            mValueView = spinner;
        } else if (mEditable && mKind == Kind.MANY2ONE) {
            // A TextView styled as a spinner; a click on it opens the picker dialog instead of a
            // dropdown.
            TextView picker = new TextView(context, null, android.R.attr.spinnerStyle);
            picker.setHint(getLabel());
            picker.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPicker();
                }
            });
            mValueView = picker;
        } else if (mEditable && mKind != Kind.OTHER) {
            EditText editText = new EditText(context);
            editText.setHint(getLabel());
            if (mKind == Kind.INTEGER) {
                // Accepts signed digits only, which matches the integer parsing in normalise.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            } else if (mKind == Kind.MULTILINE) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            } else if (mKind == Kind.DATE) {
                // The date kinds get a date/time keyboard, and the entered text is kept as typed,
                // without any format check.
                editText.setInputType(InputType.TYPE_CLASS_DATETIME);
            }
            mValueView = editText;
        } else {
            TextView textView = new TextView(context);
            textView.setTypeface(OControlHelper.lightFont());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            mValueView = textView;
        }
        addView(mValueView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The listener is reapplied because the new view does not carry the old view's listener.
        applyClickListener();
        // Fills the new view from mValue, whether the field is entering or leaving edit mode.
        showValue();
    }

    private void showValue() {
        if (mValueView instanceof CheckBox) {
            ((CheckBox) mValueView).setChecked(Boolean.TRUE.equals(mValue));
        } else if (mValueView instanceof Spinner) {
            // Unset or unknown keys fall back to position 0, so with keys [draft, done] a null
            // value later reads back as "draft".
            int position = mValue != null ? mSelectionKeys.indexOf(mValue.toString()) : -1;
            ((Spinner) mValueView).setSelection(Math.max(position, 0));
        } else if (mValueView instanceof TextView) {
            ((TextView) mValueView).setText(displayText());
        }
    }

    private String displayText() {
        if (mValue == null)
            return "";
        // A selection key without a label is shown as the raw key.
        if (mKind == Kind.SELECTION && mColumn.getSelection(mValue.toString()) != null) {
            return mColumn.getSelection(mValue.toString());
        }
        if (mKind == Kind.MANY2ONE) {
            // Resolves the stored _id to its name through the related model; a null name or
            // "false" shows as empty.
            String name = mRelModel != null ? mRelModel.getName((Integer) mValue) : null;
            return name == null || name.equals("false") ? "" : name;
        }
        return mValue.toString();
    }

    /**
     * The value shown by the editable view.
     */
    private Object readView() {
        if (mValueView instanceof CheckBox) {
            return ((CheckBox) mValueView).isChecked();
        }
        if (mValueView instanceof Spinner) {
            int position = ((Spinner) mValueView).getSelectedItemPosition();
            // The position is checked against the key list, so an empty selection reads as null.
            return position != AdapterView.INVALID_POSITION && position < mSelectionKeys.size()
                    ? mSelectionKeys.get(position) : null;
        }
        if (mValueView instanceof EditText) {
            // Typed text is normalised like setValue input, so empty text reads as null and
            // integer text reads as an Integer.
            return normalise(((EditText) mValueView).getText().toString().trim());
        }
        // The many2one picker and the read-only views hold no editable content, so the stored
        // value is returned.
        return mValue;
    }

    /**
     * Lists the related model's rows by name; the picked row goes to the change callback, or
     * becomes the value when there is none.
     */
    private void showPicker() {
        if (mRelModel == null)
            return;
        // select is called with all arguments null, and the dialog's item index is used directly
        // as an index into these rows.
        final List<ODataRow> rows = mRelModel.select(null, null, null, null);
        String nameColumn = mRelModel.getDefaultNameColumn();
        String[] names = new String[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            // Each entry shows the row's text in the related model's default name column.
            names[i] = rows.get(i).getString(nameColumn);
        }
        new AlertDialog.Builder(getContext())
                .setTitle(getLabel())
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ODataRow row = rows.get(which);
                        if (mOnChangeCallback != null) {
                            mOnChangeCallback.onValueChange(row);
                        } else {
                            // Without a callback, the picked row's local _id becomes the value,
                            // and the picker then shows the related name.
                            setValue(row.getInt("_id"));
                        }
                    }
                })
                .show();
    }
}
