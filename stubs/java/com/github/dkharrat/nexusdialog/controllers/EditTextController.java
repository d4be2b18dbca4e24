// Stand-in for the unavailable nexusdialog form library (com.github.dkharrat.nexusdialog):
// written for this app from its callers (SurveyActivity's pages).
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * Text field; the model holds the typed text as a String (null when empty).
 */
public class EditTextController extends LabeledFieldController {
    private final int mInputType;
    private EditText mEditText;

    public EditTextController(Context ctx, String name, String labelText, boolean required, int inputType) {
        super(ctx, name, labelText, required);
        mInputType = inputType;
    }

    public EditTextController(Context ctx, String name, String labelText, boolean required) {
        this(ctx, name, labelText, required, InputType.TYPE_CLASS_TEXT);
    }

    @Override
    protected View createFieldView() {
        mEditText = new EditText(getContext());
        mEditText.setInputType(mInputType);
        mEditText.setHint(getLabel());
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                getModel().setValue(getName(), text.isEmpty() ? null : text);
            }
        });
        return mEditText;
    }

    @Override
    public void refresh() {
        Object value = getModel().getValue(getName());
        String text = value == null ? "" : value.toString();
        if (!text.equals(mEditText.getText().toString())) {
            mEditText.setText(text);
        }
    }
}
