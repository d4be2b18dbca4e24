/*
 * Wraps one record's many2many links for one column and delegates reading and writing to the
 * owning model. getRelIds returns the linked ids, browseEach turns them into rows of the related
 * model matched on its id column, and insertM2MRecords adds links.
 */
package com.sylaria.core.orm;

import com.sylaria.core.orm.fields.OColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * The many2many links of one local record for one column. The relation holds the related
 * records' {@code id} (their server id, or their own _id while they exist only here).
 */
public class OM2MRecord {

    private final OModel mModel;
    private final OColumn mColumn;
    private final int mLocalRecordId;

    public OM2MRecord(OModel model, OColumn column, int localRecordId) {
        mModel = model;
        mColumn = column;
        mLocalRecordId = localRecordId;
    }

    public List<Integer> getRelIds() {
        return mModel.selectManyToManyIds(mColumn, mLocalRecordId);
    }

    /**
     * The related model's rows whose id is linked, in link order (missing rows are skipped).
     */
    public List<ODataRow> browseEach() {
        List<ODataRow> rows = new ArrayList<>();
        // The related model is built from the column's type; when that gives null, an empty list
        // is returned.
        OModel rel = mModel.createInstance(mColumn.getType());
        if (rel == null)
            return rows;
        for (Integer id : getRelIds()) {
            // Matched on the id column rather than _id, with one query per linked id.
            ODataRow row = rel.browse(null, "id = ?", new String[]{String.valueOf(id)});
            if (row != null)
                rows.add(row);
        }
        return rows;
    }

    /**
     * Links the given related ids (already linked ids are kept once).
     */
    public boolean insertM2MRecords(int... relIds) {
        return mModel.insertManyToManyIds(mColumn, mLocalRecordId, relIds);
    }
}
