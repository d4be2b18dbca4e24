/*
 * Declares the local ir.attachment table, including the file_uri column, and keeps its local _id
 * sequence above a fixed floor so ids made on the phone stay apart from server ids. getDatabase
 * seeds that sequence once per database object. valuesToData turns locally stored values into the
 * record sent to the server, mapping unset text back to false.
 */
package com.sylaria.base.addons.ir;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.OValues;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.orm.fields.types.OInteger;
import com.sylaria.core.orm.fields.types.OText;
import com.sylaria.core.orm.fields.types.OVarchar;
import com.sylaria.core.support.OUser;

import odoo.helper.ORecordValues;

/**
 * Model "ir.attachment": files linked to records (datas is the base64 content; file_uri the local
 * file, "false" when there is none). Attachments are uploaded by the upload tasks, not by the
 * sync.
 */
public class IrAttachment extends OModel {
    /**
     * First local _id: a file kept only on the phone carries its _id as id until it is uploaded,
     * so local ids start above the server's ids to keep the two apart.
     */
    private static final int FIRST_LOCAL_ID = 1000000;

    OColumn name = new OColumn("Name", OVarchar.class);
    OColumn datas = new OColumn("Data", OText.class);
    OColumn file_type = new OColumn("File type", OVarchar.class);
    OColumn mimetype = new OColumn("Mime type", OVarchar.class);
    /**
     * Starts as "false", the same text getString returns for unset values, until a download or
     * capture stores a file uri.
     */
    OColumn file_uri = new OColumn("Local file", OText.class).setLocalColumn().setDefaultValue("false");
    OColumn res_model = new OColumn("Resource model", OVarchar.class);
    OColumn res_id = new OColumn("Resource id", OInteger.class);

    public IrAttachment(Context context, OUser user) {
        super(context, "ir.attachment", user);
    }

    /**
     * Shared by all instances: the last database the sequence row was ensured in. It is compared
     * by identity, so the insert runs once per database object rather than on every call.
     */
    private static SQLiteDatabase sSequenceSetIn;

    @Override
    public SQLiteDatabase getDatabase() {
        SQLiteDatabase db = super.getDatabase();
        if (db == sSequenceSetIn)
            return db;
        sSequenceSetIn = db;
        // sqlite_sequence holds the last AUTOINCREMENT value per table, so seeding it with 1000000
        // makes the next new _id 1000001. The WHERE NOT EXISTS guard leaves an existing row alone,
        // so a table whose ids already passed the floor keeps counting from there, and running the
        // insert again changes nothing.
        db.execSQL("INSERT INTO sqlite_sequence (name, seq) SELECT ?, ? WHERE NOT EXISTS "
                + "(SELECT 1 FROM sqlite_sequence WHERE name = ?)",
                new Object[]{getTableName(), FIRST_LOCAL_ID, getTableName()});
        return db;
    }

    /**
     * The attachment values to create on the server, linked to resModel/resId.
     */
    public static ORecordValues valuesToData(IrAttachment model, OValues values, String resModel, int resId) {
        ORecordValues data = new ORecordValues();
        data.put("name", text(values, "name"));
        data.put("datas", text(values, "datas"));
        data.put("mimetype", text(values, "mimetype"));
        data.put("file_type", text(values, "file_type"));
        // A null resModel is sent as false, like unset text; res_id is sent as given.
        data.put("res_model", resModel != null ? resModel : false);
        data.put("res_id", resId);
        return data;
    }

    private static Object text(OValues values, String key) {
        String value = values.getString(key);
        // The text "false", which getString gives for an unset value, becomes boolean false. For
        // example, values with no mimetype send mimetype=false rather than the word "false".
        return value.equals("false") ? (Object) false : value;
    }

    @Override
    public boolean allowCreateRecordOnServer() {
        return false;
    }

    @Override
    public boolean allowUpdateRecordOnServer() {
        return false;
    }
}
