/*
 * Form field controller that draws a radio group with one button per item text. The model stores
 * the selected button's index under the field name. Button ids are a fixed base plus the index,
 * which lets createFieldView and refresh convert between view ids and model values. The values
 * list is only checked for null.
 */
package com.sylaria.addons.sylaria.support.form.controls.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sylaria.R;
import com.github.dkharrat.nexusdialog.controllers.LabeledFieldController;

import java.util.List;

public class RadioButtonController extends LabeledFieldController {
    /**
     * Base for button ids. For example, the third item (index 2) gets id 101112, and checking it
     * stores 2 in the model.
     */
    private static final int ID = 101110;
    private List<String> items;
    private List<?> values;

    public RadioButtonController(Context ctx, String name, String labelText, boolean required, List<String> items, List<?> values) {
        super(ctx, name, labelText, required);
        this.items = items;
        this.values = values;
    }

    @Override
    protected View createFieldView() {
        RadioGroup container = (RadioGroup) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.form_radio_button_container, null);

        int itemNum = items.size();
        for (int index = 0; index < itemNum; index++) {
            RadioButton radioButton = new RadioButton(getContext());
            radioButton.setText(items.get(index));
            radioButton.setId(ID + index);
            container.addView(radioButton);

        }
        container.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Subtracting the base turns the checked id back into the item index.
                getModel().setValue(getName(), checkedId - ID);
            }
        });

        return container;
    }

    @Override
    public void refresh() {
        // Gives -1 when the model has no value, and no button has id ID - 1.
        int modelValues = retrieveModelValues();
        RadioGroup container = getContainer();
        int nbItem = items.size();
        for (int index = 0; index < nbItem; index++) {
            // Looks up each button by the id createFieldView gave it.
            RadioButton radioButton = (RadioButton) container.findViewById(ID + index);
            if (radioButton.getId() == ID + modelValues) {
                // The matching button is checked only when a values list was given. With a null
                // list it is set unchecked.
                radioButton.setChecked(areValuesDefined());
            }
        }
    }

    private RadioGroup getContainer() {
        return (RadioGroup) getView().findViewById(R.id.form_radio_button_container);
    }

    private int retrieveModelValues() {
        // No value yet gives -1, which matches no button; other text than an int throws
        // NumberFormatException.
        Object value = getModel().getValue(getName());
        return value == null ? -1 : Integer.parseInt(value.toString());
    }

    private boolean areValuesDefined() {
        return values != null;
    }
}
