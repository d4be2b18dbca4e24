/*
 * Holds one record as a map from column name to raw value, with typed getters that read empty as
 * false. getString turns null into "false", getInt maps null, "false" and false to 0, and the
 * static as* helpers convert numbers, booleans, lists and text. setModel must be called before
 * getM2MRecord, which needs the model to find the column and the relation.
 */
package com.sylaria.core.orm;

import android.os.Bundle;

import java.util.HashMap;
import java.util.List;

/**
 * One record read from a model's table, by column name. Unset (null) values read back as the text
 * "false" through {@link #getString(String)}.
 */
public class ODataRow extends HashMap<String, Object> {

    /**
     * Transient, so the model is left out of the map's serialized form and a deserialized row has
     * no model.
     */
    private transient OModel mModel;

    public ODataRow() {
    }

    /**
     * Sets the model the row was read from (needed by getM2MRecord).
     */
    public ODataRow setModel(OModel model) {
        mModel = model;
        return this;
    }

    public String getString(String column) {
        return asString(get(column));
    }

    /**
     * The value as Integer: 0 for an unset value or "false", null when the text is not a number.
     */
    public Integer getInt(String column) {
        Object value = get(column);
        // Examples: "false" gives 0, "7" gives 7, "abc" gives null, and [5, "Name"] gives 5
        // through asInteger.
        if (value == null || "false".equals(value) || Boolean.FALSE.equals(value))
            return 0;
        return asInteger(value);
    }

    public boolean getBoolean(String column) {
        return asBoolean(get(column));
    }

    /**
     * The many2many relation of this row for the given column.
     */
    public OM2MRecord getM2MRecord(String column) {
        // Links are looked up by this row's local _id; setModel must have been called first.
        return new OM2MRecord(mModel, mModel.getColumn(column), getInt("_id"));
    }

    /**
     * A bundle with the row's "_id" and "id" (ints) and its other values as strings.
     */
    public Bundle getPrimaryBundleData() {
        Bundle bundle = new Bundle();
        for (String key : keySet()) {
            // _id and id are skipped here and added below as ints.
            if (key.equals("_id") || key.equals("id"))
                continue;
            Object value = get(key);
            if (value instanceof Integer)
                bundle.putInt(key, (Integer) value);
            else
                bundle.putString(key, asString(value));
        }
        bundle.putInt("_id", getInt("_id"));
        Integer id = getInt("id");
        // getInt gives null for non-numeric text, so id falls back to 0 in that case.
        bundle.putInt("id", id != null ? id : 0);
        return bundle;
    }

    public OValues toValues() {
        OValues values = new OValues();
        for (String key : keySet()) {
            // Values are copied as they are, including _id and id.
            values.put(key, get(key));
        }
        return values;
    }

    static String asString(Object value) {
        if (value == null)
            return "false";
        return value.toString();
    }

    static Integer asInteger(Object value) {
        if (value == null)
            return null;
        if (value instanceof Number)
            return ((Number) value).intValue();
        if (value instanceof Boolean)
            return ((Boolean) value) ? 1 : 0;
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            // A list gives its first element, so a pair such as [5, "Name"] gives 5, and an empty
            // list gives 0.
            return list.isEmpty() ? 0 : asInteger(list.get(0));
        }
        try {
            // Text is parsed as a double and then truncated, so "12.9" gives 12 and " 3 " gives 3;
            // anything else gives null.
            return (int) Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean asBoolean(Object value) {
        if (value == null)
            return false;
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).intValue() != 0;
        // Text counts as true only for "true" in any case or for "1"; "false", "yes" and "0" are
        // all false.
        return value.toString().equalsIgnoreCase("true") || value.toString().equals("1");
    }
}
