package com.sylaria.addons.sylaria.support.form.controls.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylaria.addons.sylaria.models.asset.AssetAttributes;
import com.sylaria.core.orm.fields.OColumn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import odoo.controls.IOControlData;
import odoo.controls.OControlHelper;

/**
 * Form control that shows an AutoCompleteTextView when editable and a plain TextView otherwise.
 * Neither child exists until initControl runs.
 */
public class AutoCompleteFields extends LinearLayout implements IOControlData, View.OnFocusChangeListener {
    public final static String TAG = AutoCompleteFields.class.getSimpleName();
    private Context mContext;
    private AutoCompleteTextView edtText;
    private List<Object> mData;
    private Boolean mEditable = false;
    private String mHint, mLabel;
    private OColumn mColumn;
    private AssetAttributes attribute;
    private TextView txvText;
    private Boolean mReady = false;
    private ValueUpdateListener mValueUpdateListener = null;
    private ArrayAdapter<String> adapter;
    private float textSize = -1.0f;
    private int appearance = -1;
    private int textColor = Color.BLACK;

    /**
     * AutoCompleteFields: this is where parent class will be initiated and
     * control will be ready
     *
     * @param context
     */

    public AutoCompleteFields(Context context, List<Object> data){
        super(context);
        init(context,data, null, 0, 0);
    }

    public AutoCompleteFields(Context context, List<Object> data, AttributeSet attrs) {
        super(context, attrs);
        init(context,data, attrs, 0, 0);
    }

    public AutoCompleteFields(Context context, List<Object> data, AttributeSet attrs,  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,data, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AutoCompleteFields(Context context, List<Object> data, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context,data, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * AutoCompleteFields: this is where parent class will be initiated and
     * control will be ready
     *
     * @param context
     */

    private void init(Context context, List<Object> data, AttributeSet attrs,  int defStyleAttr,  int defStyleRes) {
        mContext = context;
        attribute = new AssetAttributes(mContext, null);
        mReady = false;
        // In the layout preview context the views are built at once; elsewhere the caller must
        // call initControl.
        if (mContext.getClass().getSimpleName()
                .contains("BridgeContext")) {
            initControl();
        }

        //set data as list
        if(data != null) {
            // The suggestion adapter exists only when data is non-null, and addValue and setValue
            // depend on it. Every element must be a String, or the toArray copy throws
            // ArrayStoreException. The adapter holds a list of its own, which it can change.
            mData = data;
            adapter = new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line,
                    new ArrayList<>(Arrays.asList(mData.toArray(new String[mData.size()]))));
        }

    }

    /**
     * addValue
     *
     * @param value
     */
    public void addValue(Object value) {
        // Requires that data was passed at construction, since the adapter is created only then.
        this.adapter.add(value.toString());
    }

    /**
     * setValue
     *
     * @param value
     */
    public void setValue(Object value) {
        // A list value replaces mData; any other value (the text) keeps it. A value reading
        // "false" is blanked to "" before display and notification.
        if (value instanceof List)
            mData = (List<Object>) value;
        if (value != null) {
            if (value.toString().equals("false"))
                value = "";
            // Editable: the suggestion list is replaced by the data. Read-only: the text becomes
            // the name of the matching asset attribute, but only when mData contains the value.
            if (mEditable) {
                this.adapter.clear();
                this.adapter.addAll(mData.toArray(new String[mData.size()]));
                this.adapter.notifyDataSetChanged();
            } else {
                if (mData.contains(value)) {
                    String name = attribute.browse(new String[]{"name"}, "name = ?", new String[]{value.toString()})
                            .getString("name");
                    txvText.setText(name);
                }
            }
            // The listener gets the value after either branch, already blanked if it was "false".
            if (mValueUpdateListener != null) {
                mValueUpdateListener.onValueUpdate(value);
            }
        }
    }

    /**
     * getFieldView
     *
     * @return Field View
     */

    public View getFieldView() {
        // The view chosen depends on mEditable at call time and is null until initControl has
        // built it.
        return (mEditable) ? edtText : txvText;
    }

    /**
     * setError
     * @param errMsg
     */

    public void setError(String errMsg) {
        if (mEditable)
            edtText.setError(errMsg);
    }

    /**
     * getValue
     *
     * @return Object
     */

    public Object getValue() {
        // Read-only and never initialised gives null, and "false" is returned unchanged. Any other
        // text is returned as a String.
        Object value = null;
        if (mEditable) {
            value = edtText.getText();
        } else if (txvText != null) {
            value = txvText.getText();
        }
        // if value is null or false then return it as is
        if (value == null || value.toString().equals("false"))
            return value;
        return value.toString();

    }

    /**
     * setEditable
     *
     * @param editable
     */
    public void setEditable(Boolean editable) {
        // Only records the flag; views are rebuilt by initControl, so call it afterwards for the
        // change to show.
        if (mEditable != editable) {
            this.mEditable = editable;
        }

    }

    /**
     * isEditable
     *
     * @return boolean
     */

    public Boolean isEditable() {
        return mEditable;
    }

    /**
     * setHint
     *
     * @param hint
     */
    public void setHint(String hint) {
        mHint = hint;
    }

    /**
     * setLabelText
     * @param label
     */

    public void setLabelText(String label) {
        mLabel = label;
    }

    /**
     * setColumn
     *
     * @param column
     */

    public void setColumn(OColumn column) {
        mColumn = column;
    }

    /**
     * getLabel
     *
     * @return String
     */

    public String getLabel() {
        // Label precedence: explicit label, then column label, then hint, else "unknown".
        String label = "unknown";
        if (mLabel != null) {
            label = mLabel;
        } else {
            if (mColumn != null) {
                label = mColumn.getLabel();
            } else {
                if (mHint != null)
                    label = mHint;
            }
        }
        return label;
    }

    /**
     * initControl
     */

    public void initControl() {
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Clears the previous child so that calling this again swaps the view instead of stacking
        // a second one.
        this.removeAllViews();
        this.setOrientation(VERTICAL);

        if (mEditable) {
            edtText = new AutoCompleteTextView(mContext);
            edtText.setTypeface(OControlHelper.lightFont());
            edtText.setLayoutParams(params);
            edtText.setBackgroundColor(Color.TRANSPARENT);
            edtText.setPadding(0, 10, 10, 10);
            edtText.setHint(getLabel());
            edtText.setOnFocusChangeListener(this);
            // -1 means unset, so setResource must come before initControl to take effect. The size
            // is in pixels.
            if (textSize > -1.0f)
                edtText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            if (appearance > -1)
                edtText.setTextAppearance(mContext, appearance);
            edtText.setTextColor(textColor);
            //displays the list of choices
            if(mData != null) {
                edtText.setAdapter(adapter);
                //the numbers of characters needed to show autocomplete
                edtText.setThreshold(2);
            }
            addView(edtText);

        } else {
            txvText = new TextView(mContext);
            txvText.setTypeface(OControlHelper.lightFont());
            txvText.setLayoutParams(params);
            txvText.setBackgroundColor(Color.TRANSPARENT);
            txvText.setPadding(0, 10, 10, 10);
            if (textSize > -1.0f)
                txvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            if (appearance > -1)
                txvText.setTextAppearance(mContext, appearance);
            txvText.setTextColor(textColor);
            addView(txvText);
        }
    }

    /**
     * setValueUpdateListener
     *
     * @param listener
     */
    public void setValueUpdateListener(ValueUpdateListener listener) {
        mValueUpdateListener = listener;
    }

    /**
     * Registered only on the editable view, so edtText exists here. Losing focus with non-empty
     * text re-applies the value.
     */
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            if (edtText.getText().length() > 0)
                setValue(getValue());
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The control counts as ready once it has been measured at least once.
        mReady = true;
    }

    /**
     * isControlReady
     *
     * @return Boolean
     */

    public Boolean isControlReady() {
        return mReady;
    }

    /**
     * resetData
     */

    public void resetData() {
        // Re-applies the current value, which runs the "false" blanking and notifies the listener
        // again.
        setValue(getValue());
    }

    /**
     * setResource
     * @param textSize
     * @param appearance
     * @param color
     */

    public void setResource(float textSize, int appearance, int color) {
        // Stored values are used only by the next initControl.
        this.textSize = textSize;
        this.appearance = appearance;
        this.textColor = color;
    }

}
