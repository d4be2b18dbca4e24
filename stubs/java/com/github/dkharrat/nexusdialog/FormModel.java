// Stand-in for the unavailable nexusdialog form library (com.github.dkharrat.nexusdialog):
// written for this app from its callers (FormFragment, RadioButtonController, SurveyActivity).
package com.github.dkharrat.nexusdialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the values of a form by field name and tells its listeners when one changes.
 */
public class FormModel {

    /**
     * Told after a field's value changed.
     */
    public interface OnValueChangeListener {
        void onValueChange(String name, Object oldValue, Object newValue);
    }

    private final Map<String, Object> mValues = new HashMap<>();
    private final List<OnValueChangeListener> mListeners = new ArrayList<>();

    public Object getValue(String name) {
        return mValues.get(name);
    }

    /**
     * Stores the value; listeners are told only when it differs from the stored one.
     */
    public void setValue(String name, Object value) {
        Object old = mValues.get(name);
        if (old == null ? value == null : old.equals(value)) {
            return;
        }
        if (value == null) {
            mValues.remove(name);
        } else {
            mValues.put(name, value);
        }
        for (OnValueChangeListener listener : new ArrayList<>(mListeners)) {
            listener.onValueChange(name, old, value);
        }
    }

    public void addOnValueChangeListener(OnValueChangeListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeOnValueChangeListener(OnValueChangeListener listener) {
        mListeners.remove(listener);
    }
}
