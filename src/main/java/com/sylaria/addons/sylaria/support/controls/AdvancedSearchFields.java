/*
 * Builds one row of an advanced search form: a spinner of filterable columns, a spinner of filter
 * options, a text field, and search and add icons. Finishing inflation reads the model name from
 * the first styleable attribute, loads that model for the current user and fills the column
 * spinner with each filter column, preselecting the model's default name column. Both spinners
 * store their choices in fields. Tapping search packs column, option and typed text into
 * FilterParams for the SearchFiltersListener, while tapping add hides the search icon and notifies
 * the AddViewListener.
 */
package com.sylaria.addons.sylaria.support.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.sylaria.R;
import com.sylaria.addons.sylaria.support.controls.widgets.adapters.LinkedHashMapAdapter;
import com.sylaria.addons.sylaria.utils.FilterParams;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.support.OUser;

import java.util.LinkedHashMap;
import java.util.List;

public class AdvancedSearchFields extends LinearLayout implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    private Context mContext;
    private OModel mModel;
    /**
     * Column name key from the column spinner; the option stays null until the option spinner
     * reports a selection.
     */
    private String selectedColumnName;
    private String selectedFilterOption = null;
    private SearchFiltersListener searchFiltersListener;
    private LinkedHashMapAdapter columnFilterAdapter;
    /**
     * Obtained in the constructor and read and recycled in onFinishInflate, so it must not be used
     * after that.
     */
    private TypedArray types;
    private Spinner columnFilter, filterOptions;
    private EditText filterText;
    private ImageView searchIcon, addIcon;
    private AddViewListener addViewListener;

    public AdvancedSearchFields(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context, attrs);
    }

    public AdvancedSearchFields(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context, attrs);
    }

    private void initializeViews(Context context, AttributeSet attrs) {
        mContext = context;
        types = context.obtainStyledAttributes(attrs, R.styleable.AdvancedSearchFields);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Children are attached here in the constructor, so they already exist when
        // onFinishInflate looks them up.
        inflater.inflate(R.layout.advanced_search_form_elements, this);
    }

    public void setSearchFiltersListener(SearchFiltersListener searchFiltersListener) {
        this.searchFiltersListener = searchFiltersListener;
    }

    public void setAddViewListener(AddViewListener addViewListener) {
        this.addViewListener = addViewListener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        columnFilter = (Spinner) findViewById(R.id.column_filter);
        filterOptions = (Spinner) findViewById(R.id.filter_options);
        filterText = (EditText) findViewById(R.id.filter_text);
        searchIcon = (ImageView) findViewById(R.id.search_icon);
        searchIcon.setOnClickListener(this);
        addIcon = (ImageView) findViewById(R.id.add_icon);
        addIcon.setOnClickListener(this);
        // first styleable attribute holds the model name
        String modelName = types.getString(0);
        // Recycled right after the single read, as TypedArray requires.
        types.recycle();
        mModel = OModel.get(mContext, modelName, OUser.current(mContext).getUsername());
        List<OColumn> columns = mModel.getColumns();
        LinkedHashMap<String, String> columnData = new LinkedHashMap<>();
        // Only columns flagged as filter columns are offered, keyed by name with the label shown,
        // in the model's column order.
        for (OColumn column : columns)
            if (column.isFilterColumn())
                columnData.put(column.getName(), column.getLabel());

        columnFilterAdapter = new LinkedHashMapAdapter<>(this.getContext(), android.R.layout.simple_spinner_item, columnData);
        columnFilterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        columnFilter.setAdapter(columnFilterAdapter);
        columnFilter.setOnItemSelectedListener(this);
        // The listener is attached before the preselection, so selecting the default name column
        // is reported through onItemSelected and sets selectedColumnName.
        columnFilter.setSelection(columnFilterAdapter.getItemPosition(mModel.getDefaultNameColumn()));

        ArrayAdapter<CharSequence> filterOptionsAdapter = ArrayAdapter.createFromResource(this.getContext(), R.array.filteringOptions, android.R.layout.simple_spinner_item);
        filterOptionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterOptions.setAdapter(filterOptionsAdapter);
        filterOptions.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Both spinners share this listener, so the parent's id decides which field is updated.
        int viewId = parent.getId();

        if (viewId == columnFilter.getId()) {
            int selectedIndex = columnFilter.getSelectedItemPosition();
            // The map key is stored, meaning the column name rather than its label.
            selectedColumnName = columnFilterAdapter.getItem(selectedIndex).getKey().toString();
        } else if (viewId == filterOptions.getId()) {
            selectedFilterOption = filterOptions.getSelectedItem().toString();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        int viewId = parent.getId();

        if (viewId == filterOptions.getId()) {
            selectedFilterOption = filterOptions.getSelectedItem().toString();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == searchIcon.getId()) {
            if (searchFiltersListener != null) {
                String text = filterText.getText().toString();
                // Values are taken as cached at tap time; a column or option never reported by its
                // spinner is passed on as null.
                FilterParams params = new FilterParams(selectedColumnName, selectedFilterOption, text);
                searchFiltersListener.onFilterSets(params);
            }
        } else if (id == addIcon.getId()) {
            // This row's search icon is hidden before the listener adds the new view.
            searchIcon.setVisibility(GONE);
            if (addViewListener != null) {
                addViewListener.onViewAdd();
            }
        }
    }

    /**
     * Receives the column, option and text of this row when its search icon is tapped.
     */
    public interface SearchFiltersListener {
        public void onFilterSets(FilterParams filterParams);
    }

    /**
     * Notified after the add icon is tapped and this row's search icon is hidden.
     */
    public interface AddViewListener {
        public void onViewAdd();
    }
}
