/*
 * Holds one filter choice: the column to filter on, the chosen option label and the text to match.
 * The values are set once in the constructor and only read through getters.
 */
package com.sylaria.addons.sylaria.utils;

public class FilterParams {

    private String selectedColumnName;
    private String selectedFilterOption;
    private String filterText;

    public FilterParams(String selectedColumnName, String selectedFilterOption, String filterText) {
        this.selectedColumnName = selectedColumnName;
        this.selectedFilterOption = selectedFilterOption;
        this.filterText = filterText;
    }

    public String getSelectedColumnName() {
        return selectedColumnName;
    }

    public String getSelectedFilterOption() {
        return selectedFilterOption;
    }

    public String getFilterText() {
        return filterText;
    }
}
