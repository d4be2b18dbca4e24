/*
 * Dialog that lets the user build one filter from a filterable column of the subclass's model, an
 * option from the filteringOptions array resource and free text. The two spinners report
 * selections through this dialog, which keeps the chosen column name and option in fields. Tapping
 * the search icon packs these fields and the typed text into FilterParams, hands them to the
 * subclass through onFiltersSet and closes the dialog. getModel must already work when onCreate
 * runs.
 */
package com.sylaria.addons.sylaria.support.form;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.sylaria.R;
import com.sylaria.addons.sylaria.support.controls.widgets.adapters.LinkedHashMapAdapter;
import com.sylaria.addons.sylaria.utils.FilterParams;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.fields.OColumn;

import java.util.LinkedHashMap;
import java.util.List;

public abstract class AdvancedSearchDialogBase extends Dialog implements AdapterView.OnItemSelectedListener, View.OnClickListener{
    private LinkedHashMapAdapter columnFilterAdapter;
    private Spinner columnFilter;
    private Spinner filterOptions;
    private EditText filterText;
    private ImageView searchIcon;
    /**
     * Holds the column's key (its name), not the label the spinner shows. Both fields stay null
     * until a spinner reports a selection.
     */
    private String selectedColumnName;
    private String selectedFilterOption;

    public AdvancedSearchDialogBase(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.advanced_search_fragment);

        setTitle(getContext().getResources().getString(R.string.advanced_search));

        columnFilter = (Spinner) findViewById(R.id.column_filter);
        filterOptions = (Spinner) findViewById(R.id.filter_options);
        filterText = (EditText) findViewById(R.id.filter_text);
        searchIcon = (ImageView) findViewById(R.id.search_icon);
        searchIcon.setOnClickListener(this);

        // Only columns marked as filter columns are offered, mapped name to label. The
        // LinkedHashMap keeps the model's column order in the spinner.
        List<OColumn> columns = getModel().getColumns();
        final LinkedHashMap<String, String> columnData = new LinkedHashMap<>();
        for (OColumn column : columns) {
            if (column.isFilterColumn())
                columnData.put(column.getName(), column.getLabel());
        }
        columnFilterAdapter = new LinkedHashMapAdapter<>(getContext(), android.R.layout.simple_spinner_item, columnData);
        columnFilterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        columnFilter.setAdapter(columnFilterAdapter);
        columnFilter.setOnItemSelectedListener(this);
        // Preselects the adapter position reported for the model's default name column.
        columnFilter.setSelection(columnFilterAdapter.getItemPosition(getModel().getDefaultNameColumn()));

        ArrayAdapter<CharSequence> filterOptionsAdapter = ArrayAdapter.createFromResource(getContext(), R.array.filteringOptions, android.R.layout.simple_spinner_item);
        filterOptionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterOptions.setAdapter(filterOptionsAdapter);
        filterOptions.setOnItemSelectedListener(this);

        // Places the dialog at the top of the screen, full width, with its height fitted to the
        // content.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP;
        params.horizontalMargin = 10.0f;
        getWindow().setAttributes(params);
    }

    public abstract void onFiltersSet(FilterParams filterParams);

    public abstract OModel getModel();

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == searchIcon.getId()) {
            String filterTextString = filterText.getText().toString();
            // Uses whatever the selection callbacks last stored. If neither spinner has reported
            // yet, the column or the option is null.
            FilterParams filterParams = new FilterParams(selectedColumnName, selectedFilterOption, filterTextString);
            onFiltersSet(filterParams);
            dismiss();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // One listener serves both spinners, so the adapter view's id tells which one changed.
        int selectedId = adapterView.getId();
        if (selectedId == columnFilter.getId()) {
            int selectedPosition = columnFilter.getSelectedItemPosition();
            // The entry's key is stored, so the filter names the column rather than its label.
            selectedColumnName = columnFilterAdapter.getItem(selectedPosition).getKey().toString();
        } else if (selectedId == filterOptions.getId()) {
            selectedFilterOption = filterOptions.getSelectedItem().toString();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        int selectedId = adapterView.getId();

        // Only the options spinner is refreshed here. The column choice keeps its last value.
        if (selectedId == filterOptions.getId()) {
            selectedFilterOption = filterOptions.getSelectedItem().toString();
        }
    }

}
