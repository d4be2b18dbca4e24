/*
 * Shared constants and small helpers: intent extra keys, a saved-state key, loader ids, a
 * zero-padding formatter, a mapping from filter labels to SQL comparison operators, and grouping
 * enums.
 */
package com.sylaria.addons.sylaria.utils;

public class Utils {

    public static final String EXTRA_KEY_SURVEY_ID = "extra_key_survey_id";
    public static final String EXTRA_KEY_USER_INPUT_ID = "extra_key_user_input_id";
    public static final String EXTRA_KEY_PAGE_ID = "extra_key_page_id";

    public static final String EXTRA_KEY_ASSIGNMENT_LINE_ID = "extra_key_assignment_line_id";
    public static final String EXTRA_KEY_ASSIGN_ID = "extra_key_assign_id";
    public static final String EXTRA_KEY_WO_TYPE = "extra_wo_key_type";

    public static final String EXTRA_KEY_ASSET_TYPE = "extra_asset_key_type";
    public static final String EXTRA_KEY_ASSET_ASSIGNMENT = "extra_asset_key_assignment";

    public static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";

    /**
     * Distinct ids let each loader be told apart within one loader manager.
     */
    public static final int ASSET_LOADER_ID = 0;
    public static final int ASSIGNMENT_LOADER_ID = 1;
    public static final int ASSIGNMENT_LINE_LOADER_ID = 2;


    /**
     * Builds the format "%0<width>d", e.g. padLeft(42, 5) gives "00042". number must be an integer
     * type, or String.format throws.
     */
    public static String padLeft(Object number, int width) {
        return String.format("%0" + width + "d", number);
    }

    /**
     * Matches labels exactly and case-sensitively. Any other label returns null, and a null filter
     * throws NullPointerException.
     */
    public static String getFilterOptionText(String filter) {
        if (filter.equals("contains")) {
            return "like";
        } else if (filter.equals("does not contains")) {
            return "not like";
        } else if (filter.equals("is equal to")) {
            return "=";
        } else if (filter.equals("is not equal to")) {
            return "!=";
        }
        return null;
    }

    public enum AssetGrouping {
        All,
        Category,
        Location,
        Survey,
        Team;
    }

    public enum WOGrouping {
        All,
        WOType,
        Location,
        AssetCategory;
    }

}
