// Stand-in for the unavailable nexusdialog form library (com.github.dkharrat.nexusdialog):
// written for this app from its callers (SurveyActivity's pages).
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * One check box per item; the model holds the list of the ticked items' values, in item order
 * (null when none is ticked).
 */
public class CheckBoxController extends LabeledFieldController {
    private final List<String> mItems;
    private final List<?> mValues;
    private final List<CheckBox> mBoxes = new ArrayList<>();

    public CheckBoxController(Context ctx, String name, String labelText, boolean required, List<String> items, List<?> values) {
        super(ctx, name, labelText, required);
        mItems = items;
        mValues = values;
    }

    @Override
    protected View createFieldView() {
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        for (String item : mItems) {
            CheckBox box = new CheckBox(getContext());
            box.setText(item);
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ArrayList<Object> ticked = new ArrayList<>();
                    for (int i = 0; i < mBoxes.size(); i++) {
                        if (mBoxes.get(i).isChecked()) {
                            ticked.add(mValues.get(i));
                        }
                    }
                    getModel().setValue(getName(), ticked.isEmpty() ? null : ticked);
                }
            });
            mBoxes.add(box);
            container.addView(box);
        }
        return container;
    }

    @Override
    public void refresh() {
        Object value = getModel().getValue(getName());
        List<?> ticked = value instanceof List ? (List<?>) value : new ArrayList<>();
        for (int i = 0; i < mBoxes.size(); i++) {
            boolean checked = ticked.contains(mValues.get(i));
            if (mBoxes.get(i).isChecked() != checked) {
                mBoxes.get(i).setChecked(checked);
            }
        }
    }
}
