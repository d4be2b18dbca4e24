/*
 * Builds the values sent to the server for one local row by walking the model's columns and
 * turning each into the server's form. Many2one values go through the related model to swap the
 * local id for a server id. Many2many columns get a replace command built by serverIds from the
 * row's link ids. The row must carry "_id", because the many2many step reads it.
 */
package com.sylaria.core.utils;

import com.sylaria.core.orm.ODataRow;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.orm.fields.types.OBoolean;
import com.sylaria.core.orm.fields.types.OInteger;

import java.util.ArrayList;
import java.util.List;

import odoo.helper.ORecordValues;

/**
 * Converts local rows to server values.
 */
public final class OdooRecordUtils {

    private OdooRecordUtils() {
    }

    /**
     * A local row as server values: the model's server columns present in the row (local,
     * one2many and _id/id/date columns left out), many2one as the related row's server id (false
     * when none), many2many as [[6, 0, [server ids]]], booleans as booleans, "false" text as false.
     */
    public static ORecordValues createRecordValues(OModel model, ODataRow row) {
        ORecordValues values = new ORecordValues();
        for (OColumn column : model.getColumns()) {
            String name = column.getName();
            if (column.isLocal() || column.getRelationType() == OColumn.RelationType.OneToMany)
                continue;
            // This runs before the containsKey check, so every many2many column is sent even when
            // the row does not hold it. The command [6, 0, ids] replaces the whole link set, for
            // example [[6, 0, [4, 9]]].
            if (column.getRelationType() == OColumn.RelationType.ManyToMany) {
                List<Object> command = new ArrayList<>();
                command.add(6);
                command.add(0);
                command.add(serverIds(model, column, row.getInt("_id")));
                List<Object> commands = new ArrayList<>();
                commands.add(command);
                values.put(name, commands);
                continue;
            }
            // Other columns are sent only when the row holds them, so a partial row yields values
            // for its own fields only.
            if (!row.containsKey(name))
                continue;
            if (column.getRelationType() == OColumn.RelationType.ManyToOne) {
                // A missing or null id counts as 0, which skips the lookup and sends false.
                int localId = row.getInt(name) != null ? row.getInt(name) : 0;
                int serverId = 0;
                // For example, local id 5 whose related row has server id 12 sends 12; if
                // selectServerId gives 0 or less, false is sent.
                if (localId > 0) {
                    OModel rel = model.createInstance(column.getType());
                    if (rel != null)
                        serverId = rel.selectServerId(localId);
                }
                values.put(name, serverId > 0 ? (Object) serverId : false);
            } else if (column.getType() == OBoolean.class) {
                values.put(name, row.getBoolean(name));
            } else if (column.getType() == OInteger.class) {
                Integer number = row.getInt(name);
                values.put(name, row.getString(name).equals("false") || number == null ? (Object) false : number);
            } else {
                String text = row.getString(name);
                values.put(name, text.equals("false") ? (Object) false : text);
            }
        }
        return values;
    }

    /**
     * The related ids of a many2many column, less the records made here and not uploaded yet
     * (they carry their own _id as id).
     */
    private static List<Integer> serverIds(OModel model, OColumn column, int localId) {
        // The related model is resolved once for all ids; when it can't be created, every linked
        // id is kept.
        OModel rel = model.createInstance(column.getType());
        List<Integer> ids = new ArrayList<>();
        for (Integer id : model.selectManyToManyIds(column, localId)) {
            ODataRow related = rel != null ? rel.browse(new String[]{"id"}, "id = ?",
                    new String[]{String.valueOf(id)}) : null;
            // An id is dropped only when a row is found with that id and its _id is the same
            // number; for example, id 7 is dropped when the row with id = 7 has _id 7. When no row
            // is found, the id is kept.
            if (related == null || !related.getInt("_id").equals(id))
                ids.add(id);
        }
        return ids;
    }
}
