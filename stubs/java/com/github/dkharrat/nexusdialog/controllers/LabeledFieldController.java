// Stand-in for the unavailable nexusdialog form library (com.github.dkharrat.nexusdialog):
// written for this app from its callers (FormFragment, RadioButtonController, SurveyActivity).
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.dkharrat.nexusdialog.FormModel;

/**
 * One form field: a label above the field view that a subclass builds, and an error line below
 * it. The value lives in the form's {@link FormModel} under {@link #getName()}.
 */
public abstract class LabeledFieldController {
    private final Context mContext;
    private final String mName;
    private final String mLabelText;
    private final boolean mRequired;
    private FormModel mModel;
    private LinearLayout mView;
    private TextView mErrorView;

    public LabeledFieldController(Context ctx, String name, String labelText, boolean required) {
        mContext = ctx;
        mName = name;
        mLabelText = labelText;
        mRequired = required;
    }

    /**
     * Builds the view that edits the value; called once, the first time {@link #getView()} runs.
     */
    protected abstract View createFieldView();

    /**
     * Shows the model's current value in the field view.
     */
    public abstract void refresh();

    public Context getContext() {
        return mContext;
    }

    public String getName() {
        return mName;
    }

    public String getLabel() {
        return mLabelText;
    }

    public FormModel getModel() {
        return mModel;
    }

    /**
     * Called by the FormController that the field is added to.
     */
    public void setModel(FormModel model) {
        mModel = model;
    }

    public boolean isViewCreated() {
        return mView != null;
    }

    /**
     * The whole field (label, field view, error line), built on first use.
     */
    public View getView() {
        if (mView == null) {
            int pad = dp(8);
            mView = new LinearLayout(mContext);
            mView.setOrientation(LinearLayout.VERTICAL);
            mView.setPadding(pad, pad, pad, pad);

            TextView label = new TextView(mContext);
            label.setText(mRequired ? mLabelText + " *" : mLabelText);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            mView.addView(label);

            mView.addView(createFieldView());

            mErrorView = new TextView(mContext);
            mErrorView.setTextColor(Color.RED);
            mErrorView.setVisibility(View.GONE);
            mView.addView(mErrorView);
        }
        return mView;
    }

    /**
     * Shows the message under the field, or hides the error line when it is null.
     */
    public void setError(String message) {
        getView();
        mErrorView.setText(message);
        mErrorView.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }

    private int dp(int value) {
        return Math.round(value * mContext.getResources().getDisplayMetrics().density);
    }
}
