package com.sylaria.addons.sylaria.models;

import com.sylaria.core.orm.OValues;

import java.util.ArrayList;
import java.util.List;

public class Utils {

    /**
     * Returns the display name of a many-to-one value, or the column's own string (such as
     * "false") when no record is linked; any exception yields "".
     */
    public static String getRelationNameValue(OValues value, String column_name) {
        String relationName = "";
        try {
            // If record have related object to this column, use object name. if not use default value.
            if (!value.getString(column_name).equals("false")) {
                List<Object> relationObject = (ArrayList<Object>) value.get(column_name);
                // The relation value is read as a list whose element at index 1 is used as the
                // name.
                relationName = relationObject.size() > 0 ? relationObject.get(1) + "" : "";
            } else {
                relationName = value.getString(column_name);
            }
        } catch (Exception e) {}
        return relationName;
    }
}
