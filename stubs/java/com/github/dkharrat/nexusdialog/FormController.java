// Stand-in for the unavailable nexusdialog form library (com.github.dkharrat.nexusdialog):
// written for this app from its callers (FormFragment, RadioButtonController, SurveyActivity).
package com.github.dkharrat.nexusdialog;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.github.dkharrat.nexusdialog.controllers.LabeledFieldController;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the field controllers of one form and their shared {@link FormModel}, lays their views
 * out in a container and refreshes a field when its model value changes.
 */
public class FormController implements FormModel.OnValueChangeListener {
    private final List<LabeledFieldController> mElements = new ArrayList<>();
    private FormModel mModel;

    public FormController(Context context) {
        setModel(new FormModel());
    }

    public FormModel getModel() {
        return mModel;
    }

    /**
     * Replaces the model (e.g. with one kept by the screen so that values outlive the views) and
     * hands it to every field.
     */
    public void setModel(FormModel model) {
        if (mModel != null) {
            mModel.removeOnValueChangeListener(this);
        }
        mModel = model;
        mModel.addOnValueChangeListener(this);
        for (LabeledFieldController element : mElements) {
            element.setModel(mModel);
        }
    }

    public void addElement(LabeledFieldController element) {
        element.setModel(mModel);
        mElements.add(element);
    }

    /**
     * @return the field with that name, or null
     */
    public LabeledFieldController getElement(String name) {
        for (LabeledFieldController element : mElements) {
            if (element.getName().equals(name)) {
                return element;
            }
        }
        return null;
    }

    /**
     * Empties the container and adds each field's view in order. Fields whose model already holds
     * a value are refreshed so that they show it.
     */
    public void recreateViews(ViewGroup container) {
        container.removeAllViews();
        for (LabeledFieldController element : mElements) {
            android.view.View view = element.getView();
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
            container.addView(view);
            if (mModel.getValue(element.getName()) != null) {
                element.refresh();
            }
        }
    }

    @Override
    public void onValueChange(String name, Object oldValue, Object newValue) {
        LabeledFieldController element = getElement(name);
        if (element != null && newValue != null && element.isViewCreated()) {
            element.refresh();
        }
    }
}
