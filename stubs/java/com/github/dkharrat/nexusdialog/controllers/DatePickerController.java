// Stand-in for the unavailable nexusdialog form library (com.github.dkharrat.nexusdialog):
// written for this app from its callers (SurveyActivity's pages).
package com.github.dkharrat.nexusdialog.controllers;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date field: a tap opens a date picker; the model holds the date as "yyyy-MM-dd" text.
 */
public class DatePickerController extends LabeledFieldController {
    private static final String FORMAT = "yyyy-MM-dd";
    private TextView mText;

    public DatePickerController(Context ctx, String name, String labelText, boolean required) {
        super(ctx, name, labelText, required);
    }

    @Override
    protected View createFieldView() {
        mText = new TextView(getContext());
        mText.setHint(FORMAT);
        int pad = Math.round(12 * getContext().getResources().getDisplayMetrics().density);
        mText.setPadding(pad, pad, pad, pad);
        mText.setClickable(true);
        mText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker();
            }
        });
        return mText;
    }

    private void showPicker() {
        Calendar calendar = Calendar.getInstance();
        Object value = getModel().getValue(getName());
        if (value != null) {
            try {
                Date date = new SimpleDateFormat(FORMAT, Locale.US).parse(value.toString());
                calendar.setTime(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                getModel().setValue(getName(), String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    public void refresh() {
        Object value = getModel().getValue(getName());
        mText.setText(value == null ? "" : value.toString());
    }
}
