/*
 * Copies the cursor's current row into an ODataRow keyed by column name, choosing each value's
 * Java type from the SQLite storage type of its cell. The cursor must already be positioned on a
 * row; it is neither moved nor closed here.
 */
package com.sylaria.core.utils;

import android.database.Cursor;

import com.sylaria.core.orm.ODataRow;

/**
 * Cursor helpers.
 */
public final class OCursorUtils {

    private OCursorUtils() {
    }

    /**
     * The cursor's current row as an ODataRow: integers as Integer, reals as Double, text as
     * String, null as null (read back as "false" by getString).
     */
    public static ODataRow toDatarow(Cursor cursor) {
        ODataRow row = new ODataRow();
        for (String column : cursor.getColumnNames()) {
            int index = cursor.getColumnIndex(column);
            switch (cursor.getType(index)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    long value = cursor.getLong(index);
                    // Values in int range are stored as Integer (42 becomes Integer 42), while
                    // 3000000000 stays a Long, so the stored type depends on the value and not
                    // only on the column.
                    if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE)
                        row.put(column, (int) value);
                    else
                        row.put(column, value);
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    row.put(column, cursor.getDouble(index));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    row.put(column, cursor.getBlob(index));
                    break;
                case Cursor.FIELD_TYPE_NULL:
                    row.put(column, null);
                    break;
                // FIELD_TYPE_STRING cells land here and are stored as text.
                default:
                    row.put(column, cursor.getString(index));
            }
        }
        return row;
    }
}
