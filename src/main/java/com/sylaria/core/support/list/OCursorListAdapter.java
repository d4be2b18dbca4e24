/*
 * Cursor adapter that inflates one layout per row and leaves binding to a listener, passing it
 * both the cursor and an ODataRow made from the current row. Optional section data is built lazily
 * from one column over the whole cursor and cached. The cache is dropped whenever the column
 * setting or the cursor changes.
 */
package com.sylaria.core.support.list;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylaria.core.orm.ODataRow;
import com.sylaria.core.utils.OCursorUtils;

/**
 * A cursor adapter that inflates one row layout and hands each row, as an ODataRow, to its
 * OnViewBindListener. With section indexers on, it also gives each row's group text from the
 * indexer column (getSections / getLongSections, one entry per row position).
 */
public class OCursorListAdapter extends CursorAdapter {

    private final LayoutInflater mInflater;
    private final int mLayout;
    private OnViewBindListener mOnViewBindListener;
    private boolean mHasSectionIndexers = false;
    private String mIndexerColumn;
    private Object[] mSections;
    private Object[] mLongSections;

    public OCursorListAdapter(Context context, Cursor cursor, int rowLayoutRes) {
        // With autoRequery false, the adapter does not requery the cursor by itself when content
        // changes.
        super(context, cursor, false);
        mInflater = LayoutInflater.from(context);
        mLayout = rowLayoutRes;
    }

    public void setOnViewBindListener(OnViewBindListener listener) {
        mOnViewBindListener = listener;
    }

    /**
     * Turns the per-row group texts on or off, taken from the given column.
     */
    public void setHasSectionIndexers(boolean enabled, String column) {
        mHasSectionIndexers = enabled;
        mIndexerColumn = column;
        // Clears the cache so the next getSections call rebuilds it from the new column.
        clearSections();
    }

    /**
     * The indexer column, or null while section indexers are off.
     */
    public String getIndexerColumn() {
        // Returns null while sections are off even if a column is stored, so callers can test this
        // alone to decide whether to show sections.
        return mHasSectionIndexers ? mIndexerColumn : null;
    }

    /**
     * The first letter (upper case) of each row's indexer value, by row position.
     */
    public Object[] getSections() {
        if (mSections == null)
            buildSections();
        return mSections;
    }

    /**
     * The full indexer value of each row, by row position.
     */
    public Object[] getLongSections() {
        if (mLongSections == null)
            buildSections();
        return mLongSections;
    }

    /**
     * Fills both arrays in one pass over the cursor, one slot per row position.
     */
    private void buildSections() {
        Cursor cursor = getCursor();
        // A missing or closed cursor yields empty arrays, which stay cached until the next swap or
        // setting change.
        int count = (cursor == null || cursor.isClosed()) ? 0 : cursor.getCount();
        mSections = new Object[count];
        mLongSections = new Object[count];
        if (count == 0)
            return;
        // A null or unknown column gives index -1, so every row gets "".
        int index = mIndexerColumn == null ? -1 : cursor.getColumnIndex(mIndexerColumn);
        // Saves the cursor's position and restores it after the pass, because row binding reads
        // the same cursor.
        int position = cursor.getPosition();
        for (int i = 0; i < count; i++) {
            cursor.moveToPosition(i);
            String value = index < 0 || cursor.isNull(index) ? "" : cursor.getString(index);
            // The string "false" counts as empty; e.g. values "alice", null and "false" give long
            // sections "alice", "", "" and short sections "A", "", "".
            if (value.equals("false"))
                value = "";
            mLongSections[i] = value;
            mSections[i] = value.length() > 0 ? value.substring(0, 1).toUpperCase() : "";
        }
        cursor.moveToPosition(position);
    }

    private void clearSections() {
        mSections = null;
        mLongSections = null;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Clears before delegating so sections built from the old cursor are never read against
        // the new one.
        clearSections();
        return super.swapCursor(newCursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(mLayout, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // With no listener, rows are inflated but left unbound; with one, a new ODataRow is built
        // on each bind.
        if (mOnViewBindListener != null)
            mOnViewBindListener.onViewBind(view, cursor, OCursorUtils.toDatarow(cursor));
    }

    /**
     * Binds one row view to the row under the cursor.
     */
    public interface OnViewBindListener {
        void onViewBind(View view, Cursor cursor, ODataRow row);
    }
}
