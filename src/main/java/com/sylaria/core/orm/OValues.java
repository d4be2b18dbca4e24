/*
 * Holds the column values of a record on its way to the model, in the order they were put; the
 * typed getters convert them through ODataRow's helpers.
 */
package com.sylaria.core.orm;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The values of a record being saved, by column name. A many2one value is a local _id (int) or a
 * server pair [id, "name"] (a List); a many2many value is a List of related record ids.
 */
public class OValues {

    /**
     * Insertion order is kept, so keys() returns the columns in the order they were put.
     */
    private final LinkedHashMap<String, Object> mValues = new LinkedHashMap<>();

    public OValues() {
    }

    public void put(String key, Object value) {
        mValues.put(key, value);
    }

    public Object get(String key) {
        return mValues.get(key);
    }

    /**
     * The value as text: "false" for a missing or null value (and for boolean false).
     */
    public String getString(String key) {
        return ODataRow.asString(mValues.get(key));
    }

    /**
     * The value as an int: 0 when missing or not a number; for a [id, name] list, its id.
     */
    public int getInt(String key) {
        Integer value = ODataRow.asInteger(mValues.get(key));
        // A missing key, a null value and a non-numeric value all give 0, the same as a stored 0.
        return value != null ? value : 0;
    }

    public boolean contains(String key) {
        return mValues.containsKey(key);
    }

    public Set<String> keys() {
        return mValues.keySet();
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
