/*
 * Maps every app model onto a table of the app's SQLite database and keeps those rows in step with
 * the server. Column definitions are found by reflection over the model's OColumn fields.
 * getDatabase creates the tables on demand and is called before every query. insert, update and
 * storeServerRecord all write through save, which resolves many2one values to local ids, rewrites
 * many2many link tables and computes stored functional columns. Local writes set the dirty mark,
 * and deletes of synced rows are logged, so the sync can later read selectDirty and
 * selectDeletedServerIds. Every change notifies the model's content URI.
 */
package com.sylaria.core.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.sylaria.addons.sylaria.models.asset.Asset;
import com.sylaria.addons.sylaria.models.asset.AssetAttributes;
import com.sylaria.addons.sylaria.models.asset.AssetCategory;
import com.sylaria.addons.sylaria.models.asset.AssetHistory;
import com.sylaria.addons.sylaria.models.asset.AssetInspection;
import com.sylaria.addons.sylaria.models.asset.AttributeValue;
import com.sylaria.addons.sylaria.models.assignment.Assignment;
import com.sylaria.addons.sylaria.models.assignment.AssignmentLine;
import com.sylaria.addons.sylaria.models.assignment.AssignmentRequest;
import com.sylaria.addons.sylaria.models.location.Location;
import com.sylaria.addons.sylaria.models.location.LocationHistory;
import com.sylaria.addons.sylaria.models.survey.Label;
import com.sylaria.addons.sylaria.models.survey.Page;
import com.sylaria.addons.sylaria.models.survey.Question;
import com.sylaria.addons.sylaria.models.survey.Stage;
import com.sylaria.addons.sylaria.models.survey.Survey;
import com.sylaria.addons.sylaria.models.survey.UserInput;
import com.sylaria.addons.sylaria.models.survey.UserInputLine;
import com.sylaria.addons.sylaria.models.team.Team;
import com.sylaria.addons.sylaria.models.team.TeamLine;
import com.sylaria.base.addons.ir.IrAttachment;
import com.sylaria.base.addons.mail.MailMessageSubType;
import com.sylaria.base.addons.res.ResCompany;
import com.sylaria.base.addons.res.ResGroups;
import com.sylaria.base.addons.res.ResPartner;
import com.sylaria.base.addons.res.ResUsers;
import com.sylaria.core.orm.annotation.Odoo;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.orm.fields.types.OBoolean;
import com.sylaria.core.orm.fields.types.OInteger;
import com.sylaria.core.orm.provider.BaseModelProvider;
import com.sylaria.core.service.OSyncAdapter;
import com.sylaria.core.support.OUser;
import com.sylaria.core.utils.OCursorUtils;
import com.sylaria.core.utils.ODateUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import odoo.helper.ODomain;
import odoo.helper.OdooClient;

/**
 * Base of the app's models. A model is a table of the app's SQLite database named from the
 * model name ("sylaria.asset" -> "sylaria_asset"), with the model's declared {@link OColumn}
 * fields (field name = column name) plus {@code _id} (local key), {@code id} (server id, 0 when
 * the row exists only here), {@code create_date}, {@code write_date} and {@code _is_dirty}
 * ("true" when the row was created or changed here since the last sync).
 * <p>
 * Values are stored as text (booleans "true"/"false"), many2one columns hold the related row's
 * local _id, many2many links live in a relation table {@code <table>_<column>_rel (base_id,
 * rel_id)} holding the owner's _id and the related record's {@code id}; one2many columns are not
 * stored. Rows deleted here that exist on the server are recorded (when
 * {@link #allowDeleteRecordOnServer()}) for the sync to unlink.
 */
public abstract class OModel {

    public static final String TAG = OModel.class.getSimpleName();

    /**
     * Every model class of the app, used to find a model by its name.
     */
    private static final Class<?>[] MODEL_CLASSES = {
            Asset.class, AssetAttributes.class, AssetCategory.class, AssetHistory.class,
            AssetInspection.class, AttributeValue.class, Assignment.class, AssignmentLine.class,
            AssignmentRequest.class, Location.class, LocationHistory.class, Label.class, Page.class,
            Question.class, Stage.class, Survey.class, UserInput.class, UserInputLine.class,
            Team.class, TeamLine.class, MailMessageSubType.class, ResGroups.class, ResUsers.class,
            ResPartner.class, ResCompany.class, IrAttachment.class
    };
    /**
     * Maps a model name to its class. get() fills it once by building each class in MODEL_CLASSES;
     * the fill is synchronized on the map, and later lookups read it without the lock.
     */
    private static final Map<String, Class<?>> sModelClasses = new HashMap<>();

    /**
     * Holds the text "true" or "false", never a number, because selectDirty matches it with the
     * string literal 'true'.
     */
    private static final String DIRTY = "_is_dirty";

    private final Context mContext;
    private final String mModelName;
    /**
     * May stay null. getUser resolves it lazily, but createInstance passes the raw field on, so a
     * model built from it resolves its own user.
     */
    private OUser mUser;
    /**
     * Cached only when every OColumn field was already set at scan time (see columns()).
     */
    private LinkedHashMap<String, OColumn> mColumns;

    public OModel(Context context, String modelName, OUser user) {
        mContext = context;
        mModelName = modelName;
        mUser = user;
    }

    // ---------------------------------------------------------------- model description

    public Context getContext() {
        return mContext;
    }

    public String getModelName() {
        return mModelName;
    }

    public String getTableName() {
        // Only dots are replaced, e.g. "sylaria.asset" gives "sylaria_asset". The URI in uri()
        // uses the dotted model name instead.
        return mModelName.replace('.', '_');
    }

    /**
     * The given user, or the current account's user (null when there is no account).
     */
    public OUser getUser() {
        // When there is no account, the field stays null and every later call asks OUser.current
        // again.
        if (mUser == null)
            mUser = OUser.current(mContext);
        return mUser;
    }

    /**
     * The declared columns (all kinds), found on first use from the model's OColumn fields.
     */
    public List<OColumn> getColumns() {
        // A copy, so callers cannot change the cached map. The order is declaration order, with
        // superclass fields first.
        return new ArrayList<>(columns().values());
    }

    /**
     * The declared column of that name, or null.
     */
    public OColumn getColumn(String name) {
        return columns().get(name);
    }

    public String getDefaultNameColumn() {
        return "name";
    }

    /**
     * Scans the class chain below OModel from the topmost subclass down to the concrete class.
     * Because a LinkedHashMap keeps a key's first position on a re-put, a subclass field with the
     * same name replaces the column but keeps the superclass's place in the order.
     */
    private synchronized LinkedHashMap<String, OColumn> columns() {
        if (mColumns != null)
            return mColumns;
        LinkedHashMap<String, OColumn> columns = new LinkedHashMap<>();
        boolean complete = true;
        List<Class<?>> hierarchy = new ArrayList<>();
        // Inserting at index 0 turns the child-to-parent walk into parent-first order.
        for (Class<?> cls = getClass(); cls != null && cls != OModel.class; cls = cls.getSuperclass()) {
            hierarchy.add(0, cls);
        }
        for (Class<?> cls : hierarchy) {
            for (Field field : cls.getDeclaredFields()) {
                // Only instance fields whose declared type is exactly OColumn count. Static fields
                // and fields typed as a subclass are skipped.
                if (field.getType() != OColumn.class || Modifier.isStatic(field.getModifiers()))
                    continue;
                try {
                    field.setAccessible(true);
                    OColumn column = (OColumn) field.get(this);
                    if (column == null) {
                        // Called from a constructor before the fields are set: don't keep this.
                        complete = false;
                        continue;
                    }
                    // The column object held by the field is renamed in place, so the field name
                    // becomes the SQL column name.
                    column.setName(field.getName());
                    Odoo.Functional functional = field.getAnnotation(Odoo.Functional.class);
                    if (functional != null) {
                        column.setFunctional(functional.method(), functional.depends(), functional.store());
                    }
                    columns.put(field.getName(), column);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "Column " + field.getName(), e);
                }
            }
        }
        // If any column field was still null, the partial map is returned this time and the scan
        // runs again on the next call.
        if (complete)
            mColumns = columns;
        return columns;
    }

    /**
     * The content URI of the model: content://AUTHORITY/model.name, AUTHORITY being the model
     * class's public static AUTHORITY field or BaseModelProvider.DEFAULT_AUTHORITY.
     */
    public Uri uri() {
        return Uri.parse("content://" + authority() + "/" + mModelName);
    }

    /**
     * The model's AUTHORITY field, or the default provider authority.
     */
    public String authority() {
        try {
            // getField also finds inherited public fields. A missing, non-static or non-String
            // field falls through to the default authority.
            Field field = getClass().getField("AUTHORITY");
            if (Modifier.isStatic(field.getModifiers()))
                return (String) field.get(null);
        } catch (Exception ignored) {
        }
        return BaseModelProvider.DEFAULT_AUTHORITY;
    }

    /**
     * Builds another model with this model's context and user (class with a (Context, OUser)
     * constructor); null when it cannot be built.
     */
    public OModel createInstance(Class<?> modelClass) {
        return newModel(modelClass, mContext, mUser);
    }

    private static OModel newModel(Class<?> modelClass, Context context, OUser user) {
        try {
            // The model class needs a public (Context, OUser) constructor. Any failure, including
            // a reflection error or an exception in the constructor, is logged and turns into
            // null.
            Constructor<?> constructor = modelClass.getConstructor(Context.class, OUser.class);
            return (OModel) constructor.newInstance(context, user);
        } catch (Exception e) {
            Log.e(TAG, "Cannot create model " + modelClass, e);
            return null;
        }
    }

    /**
     * The model of that name (e.g. "sylaria.asset"), or null when the app has none.
     * username is the login of the user to use (the current account's user).
     */
    public static OModel get(Context context, String modelName, String username) {
        OUser user = OUser.current(context);
        // When username names a different login, the model is built without a user, and its
        // getUser then falls back to OUser.current.
        if (user != null && username != null && !username.equals(user.getUsername()))
            user = null;
        synchronized (sModelClasses) {
            // The registry is built on first use by instantiating each class with no user and
            // reading its model name. Classes that cannot be built are left out, so get() returns
            // null for their names.
            if (sModelClasses.isEmpty()) {
                for (Class<?> cls : MODEL_CLASSES) {
                    OModel model = newModel(cls, context, null);
                    if (model != null)
                        sModelClasses.put(model.getModelName(), cls);
                }
            }
        }
        Class<?> cls = sModelClasses.get(modelName);
        return cls != null ? newModel(cls, context, user) : null;
    }

    public static String getNow() {
        return ODateUtils.getUTCDate();
    }

    // ---------------------------------------------------------------- database

    /**
     * The app's database, with this model's tables created.
     */
    public SQLiteDatabase getDatabase() {
        // Runs on every query and write, so a model's tables exist before first use without any
        // separate setup step.
        OSQLite helper = OSQLite.get(mContext);
        List<String> statements = new ArrayList<>();
        Map<String, String> tableColumns = new LinkedHashMap<>();
        // Fixed columns every table gets. An id of 0 means the row has never reached the server,
        // and a new row counts as not dirty.
        tableColumns.put("id", "INTEGER DEFAULT 0");
        tableColumns.put("create_date", "TEXT");
        tableColumns.put("write_date", "TEXT");
        tableColumns.put(DIRTY, "TEXT DEFAULT 'false'");
        for (OColumn column : columns().values()) {
            // The link table is queued before the stored check, so a many2many column gets its
            // relation table whatever its stored flag says.
            if (column.getRelationType() == OColumn.RelationType.ManyToMany) {
                statements.add("CREATE TABLE IF NOT EXISTS " + relTable(column)
                        + " (base_id INTEGER, rel_id INTEGER)");
            }
            // Declared columns named like the fixed ones are skipped, so the CREATE statement
            // never lists a name twice.
            if (!column.isStored() || isMagic(column.getName()))
                continue;
            // Many2one columns hold the related row's local _id and OInteger columns hold numbers.
            // Everything else, booleans included, is TEXT.
            boolean integer = column.getRelationType() == OColumn.RelationType.ManyToOne
                    || column.getType() == OInteger.class;
            tableColumns.put(column.getName(), integer ? "INTEGER" : "TEXT");
        }
        // _id is written only into this statement and is not part of tableColumns, so ensureTable
        // receives only the non-key columns.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(getTableName())
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, String> column : tableColumns.entrySet()) {
            sql.append(", ").append(column.getKey()).append(" ").append(column.getValue());
        }
        sql.append(")");
        // The main table's statement goes first, ahead of the relation tables queued in the loop.
        statements.add(0, sql.toString());
        helper.ensureTable(getTableName(), tableColumns, statements.toArray(new String[0]));
        return helper.getWritableDatabase();
    }

    /**
     * The relation table of a many2many column: &lt;table&gt;_&lt;column&gt;_rel (base_id = owner
     * _id, rel_id = related record's id).
     */
    public String relTable(OColumn column) {
        // For example, model "sylaria.asset" with column "tag_ids" gives
        // "sylaria_asset_tag_ids_rel".
        return getTableName() + "_" + column.getName() + "_rel";
    }

    /**
     * The relation tables of every model's many2many columns that link to this model.
     */
    private List<String> linkTablesToThis() {
        // Builds one instance of every model class and keeps the many2many columns whose type is
        // exactly this model's class. getDatabase on the owner makes sure each such table exists
        // before save or delete update rows in it.
        List<String> tables = new ArrayList<>();
        for (Class<?> modelClass : MODEL_CLASSES) {
            OModel owner = newModel(modelClass, mContext, null);
            for (OColumn column : owner.getColumns()) {
                if (column.getRelationType() == OColumn.RelationType.ManyToMany && column.getType() == getClass()) {
                    owner.getDatabase();
                    tables.add(owner.relTable(column));
                }
            }
        }
        return tables;
    }

    private static boolean isMagic(String key) {
        // _id and the server-side bookkeeping columns. save and getDatabase handle these
        // separately from declared columns.
        return key.equals("_id") || key.equals("id") || key.equals("create_date") || key.equals("write_date");
    }

    private void notifyDataChange() {
        try {
            // Observers of this model's URI are told after each write. No observer is excluded and
            // no network sync is requested, and a failure is only logged.
            mContext.getContentResolver().notifyChange(uri(), null, false);
        } catch (Exception e) {
            Log.w(TAG, "notifyChange " + uri() + ": " + e);
        }
    }

    // ---------------------------------------------------------------- read

    public List<ODataRow> select() {
        return select(null, null, null, null);
    }

    public List<ODataRow> select(String[] projection, String selection, String[] args) {
        return select(projection, selection, args, null);
    }

    /**
     * Rows matching the selection, in the given order. The projection (null = all columns)
     * always gets _id.
     */
    public List<ODataRow> select(String[] projection, String selection, String[] args, String orderBy) {
        List<ODataRow> rows = new ArrayList<>();
        // A null projection selects every column. A given projection is copied with _id put first,
        // so every returned row can be written back by its local key.
        if (projection != null) {
            List<String> cols = new ArrayList<>();
            Collections.addAll(cols, projection);
            if (!cols.contains("_id"))
                cols.add(0, "_id");
            projection = cols.toArray(new String[0]);
        }
        Cursor cursor = getDatabase().query(getTableName(), projection, selection, args, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                // Each row carries this model, so the row can resolve its own relations later.
                rows.add(OCursorUtils.toDatarow(cursor).setModel(this));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /**
     * The row of that local _id, or null.
     */
    public ODataRow browse(int localId) {
        List<ODataRow> rows = select(null, "_id = ?", new String[]{String.valueOf(localId)});
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The first row matching the selection, or null.
     */
    public ODataRow browse(String[] projection, String selection, String[] args) {
        List<ODataRow> rows = select(projection, selection, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static ODataRow browse(int localId, OModel model) {
        return model.browse(localId);
    }

    /**
     * The row of that local _id (when id is not null), else the first row matching the selection.
     */
    public static ODataRow browse(Integer id, String selection, String[] args, OModel model) {
        if (id != null)
            return model.browse(id);
        return model.browse(null, selection, args);
    }

    /**
     * The display name of a row ("false" when none).
     */
    public String getName(int localId) {
        // Returns the string "false", matching the server's false for an empty value, when the
        // model has no stored name column or the row is missing.
        OColumn nameColumn = getColumn(getDefaultNameColumn());
        if (nameColumn == null || !nameColumn.isStored())
            return "false";
        ODataRow row = browse(new String[]{getDefaultNameColumn()}, "_id = ?", new String[]{String.valueOf(localId)});
        return row != null ? row.getString(getDefaultNameColumn()) : "false";
    }

    public boolean isEmptyTable() {
        return count(null, null) == 0;
    }

    public int count(String selection, String[] args) {
        // count(*) always yields one row, so the fallback to 0 only covers an unexpected empty
        // cursor.
        Cursor cursor = getDatabase().query(getTableName(), new String[]{"count(*)"}, selection, args,
                null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The server id of a local row (0 when it exists only here or is unknown).
     */
    public int selectServerId(int localId) {
        // A row that exists only here holds id 0, so callers cannot tell it apart from a missing
        // row.
        ODataRow row = browse(new String[]{"id"}, "_id = ?", new String[]{String.valueOf(localId)});
        return row != null ? row.getInt("id") : 0;
    }

    /**
     * The local _id of the row with that server id (0 when none).
     */
    public int selectRowId(int serverId) {
        // If several rows share a server id, the first one the query returns wins.
        ODataRow row = browse(new String[]{"_id"}, "id = ?", new String[]{String.valueOf(serverId)});
        return row != null ? row.getInt("_id") : 0;
    }

    /**
     * The related model's many2one column behind a one2many column: its setRelatedColumn, else
     * the related model's first many2one to this model's class; null when none.
     */
    public String getOneToManyInverse(OColumn column) {
        // An explicit related column wins. Otherwise the first matching many2one in the related
        // model's declaration order is used, and only an exact class match counts.
        if (column.getRelatedColumn() != null)
            return column.getRelatedColumn();
        OModel rel = createInstance(column.getType());
        if (rel == null)
            return null;
        for (OColumn relColumn : rel.getColumns()) {
            if (relColumn.getRelationType() == OColumn.RelationType.ManyToOne
                    && relColumn.getType() == getClass()) {
                return relColumn.getName();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- write

    /**
     * Inserts a row from the values of the model's own columns (other keys are ignored), with the
     * columns' defaults for the others. Returns the new _id, or -1 on failure.
     */
    public int insert(OValues values) {
        try {
            // A local write: the row is marked dirty when any server-side column is given, and
            // create_date and write_date are stamped.
            return save(-1, values, false);
        } catch (Exception e) {
            Log.e(TAG, "insert " + mModelName + " " + values, e);
            return -1;
        }
    }

    /**
     * Updates the row of that _id with the values of the model's own columns.
     */
    public boolean update(int localId, OValues values) {
        try {
            // True only when a row with that _id existed and was updated.
            return save(localId, values, false) > 0;
        } catch (Exception e) {
            Log.e(TAG, "update " + mModelName + " " + values, e);
            return false;
        }
    }

    /**
     * Stores one record read from the server (search_read/read result, with "id"): updates the
     * row with that server id or inserts one, the row then counting as synced. many2one values
     * [id, "name"] are mapped to the related model's local _id (a row holding that id and name is
     * created there when missing), many2many id lists go to the relation table, one2many and
     * unknown keys are ignored, functional columns are computed from the server's values.
     * Returns the local _id, or -1 on failure.
     */
    public int storeServerRecord(JSONObject record) {
        OValues values = new OValues();
        Iterator<String> keys = record.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Every key is copied, including keys the model lacks. save later drops unknown keys
            // and one2many keys.
            values.put(key, OdooClient.fromJson(record.opt(key)));
        }
        int serverId = values.getInt("id");
        // Records without a positive server id are rejected, since rows are matched on the id
        // column.
        if (serverId <= 0)
            return -1;
        try {
            int localId = selectRowId(serverId);
            int result = save(localId > 0 ? localId : -1, values, true);
            // For an existing row this gives its _id, or -1 when the update touched nothing. For a
            // new row it gives the new _id from the insert.
            return localId > 0 ? (result > 0 ? localId : -1) : result;
        } catch (Exception e) {
            Log.e(TAG, "store " + mModelName + " " + record, e);
            return -1;
        }
    }

    /**
     * The rows created or changed here since they were last synced (see markSynced), leaving out
     * rows whose required columns are unset (e.g. a form's placeholder row).
     */
    public List<ODataRow> selectDirty() {
        // Built as SQL text. The required-column checks are joined with AND, so a row missing any
        // one of them is left out.
        StringBuilder where = new StringBuilder(DIRTY + " = 'true'");
        for (OColumn column : columns().values()) {
            if (column.isRequired() && column.isStored()) {
                where.append(" AND ").append(column.getName()).append(" IS NOT NULL");
            }
        }
        // Ordered by _id, which is the order the rows were created here.
        return select(null, where.toString(), null, "_id");
    }

    /**
     * Records that the row is on the server with that id and unchanged since.
     */
    public void markSynced(int localId, int serverId) {
        ContentValues values = new ContentValues();
        // Only id and the dirty mark change. write_date is left as it was and observers are not
        // notified.
        values.put("id", serverId);
        values.put(DIRTY, "false");
        getDatabase().update(getTableName(), values, "_id = ?", new String[]{String.valueOf(localId)});
    }

    /**
     * Server ids of the rows deleted here since clearDeletedServerIds.
     */
    public List<Integer> selectDeletedServerIds() {
        List<Integer> ids = new ArrayList<>();
        // The deleted-records log is shared by all models and is told apart by the model name
        // column.
        Cursor cursor = getDatabase().query(OSQLite.DELETED_TABLE, new String[]{"server_id"}, "model = ?",
                new String[]{mModelName}, null, null, null);
        try {
            while (cursor.moveToNext())
                ids.add(cursor.getInt(0));
        } finally {
            cursor.close();
        }
        return ids;
    }

    public void clearDeletedServerIds() {
        getDatabase().delete(OSQLite.DELETED_TABLE, "model = ?", new String[]{mModelName});
    }

    /**
     * The server ids of all synced rows.
     */
    public List<Integer> selectServerIds() {
        List<Integer> ids = new ArrayList<>();
        // Rows that exist only here hold id 0 and so are left out.
        for (ODataRow row : select(new String[]{"id"}, "id > 0", null))
            ids.add(row.getInt("id"));
        return ids;
    }

    /**
     * localId of 0 or less means insert. fromServer means the values came from the server:
     * local-only columns are left alone, many2one numbers are read as server ids, and the row ends
     * up not dirty. Returns the new _id on insert, or the number of updated rows on update.
     */
    private int save(int localId, OValues values, boolean fromServer) {
        boolean insert = localId <= 0;
        ContentValues cv = new ContentValues();
        // Link lists are kept aside and written after the row exists, because the relation rows
        // need its _id as base_id.
        Map<OColumn, List<Integer>> m2m = new LinkedHashMap<>();
        // Every incoming value is passed to functional methods. Many2many values are normalised to
        // id lists and local many2one values to [localId, name] pairs.
        OValues functionValues = new OValues();
        boolean serverChange = false;
        for (String key : values.keys()) {
            Object value = values.get(key);
            functionValues.put(key, value);
            // Keys starting with an underscore, such as _id or _is_dirty, are never written from
            // the values, though functional methods still see them.
            if (key.startsWith("_"))
                continue;
            if (isMagic(key)) {
                // A local write that supplies write_date itself still counts as a change to push.
                if (key.equals("write_date") && !fromServer)
                    serverChange = true;
                if (key.equals("id"))
                    cv.put("id", ODataRow.asInteger(value) != null ? ODataRow.asInteger(value) : 0);
                else
                    cv.put(key, value == null || Boolean.FALSE.equals(value) ? null : value.toString());
                continue;
            }
            OColumn column = getColumn(key);
            if (column == null || column.getRelationType() == OColumn.RelationType.OneToMany)
                continue;
            // Values kept only on the device are not overwritten by server data.
            if (fromServer && column.isLocal())
                continue;
            // Only columns the server knows mark the row dirty. Changing local-only columns alone
            // leaves the dirty mark as it is.
            if (!column.isLocal())
                serverChange = true;
            if (column.getRelationType() == OColumn.RelationType.ManyToMany) {
                List<Integer> ids = toIdList(value);
                m2m.put(column, ids);
                functionValues.put(key, new ArrayList<>(ids));
            } else if (column.getRelationType() == OColumn.RelationType.ManyToOne) {
                Integer relId = resolveManyToOne(column, value, fromServer);
                if (relId == null)
                    cv.putNull(key);
                else
                    cv.put(key, relId);
                if (!(value instanceof List)) {
                    // A server [id, "name"] pair is passed to functional methods as it came. A
                    // plain local id is turned into [localId, name], or false when it cannot be
                    // resolved.
                    functionValues.put(key, relId == null ? (Object) false : nameValue(column, relId));
                }
            } else if (column.isStored()) {
                // Non-relational columns that are not stored are dropped here, but functional
                // methods still get their values.
                putValue(cv, column, value);
            }
        }
        if (insert) {
            // Defaults apply only on insert and only for keys absent from the values. An explicit
            // null blocks the default because values.contains is true.
            for (OColumn column : columns().values()) {
                if (column.isStored() && column.getDefaultValue() != null && !cv.containsKey(column.getName())
                        && !values.contains(column.getName())) {
                    putValue(cv, column, column.getDefaultValue());
                }
            }
        }
        // Functional columns computed from the values being saved
        for (OColumn column : columns().values()) {
            // A stored functional column is recomputed only when one of its dependencies is among
            // the keys being saved. For example, with depends {"qty","price"} and values holding
            // only "price", the method runs. It must be a public method taking OValues, and on
            // failure the column is left unchanged.
            if (!column.isFunctional() || !column.isFunctionalStore())
                continue;
            boolean depends = false;
            for (String dep : column.getFunctionalDepends())
                depends |= values.contains(dep);
            if (!depends)
                continue;
            try {
                Method method = getClass().getMethod(column.getFunctionalMethod(), OValues.class);
                putValue(cv, column, method.invoke(this, functionValues));
            } catch (Exception e) {
                Log.e(TAG, "Functional column " + column.getName(), e);
            }
        }
        String now = ODateUtils.getUTCDate();
        // Local writes stamp create_date on insert and write_date unless given. The dirty mark is
        // only ever set to true here, so a local update that touches no server column keeps its
        // earlier state.
        if (!fromServer) {
            if (insert && !cv.containsKey("create_date"))
                cv.put("create_date", now);
            if (!cv.containsKey("write_date"))
                cv.put("write_date", now);
            if (serverChange)
                cv.put(DIRTY, "true");
        } else {
            // Server writes always clear the dirty mark and take their dates from the record.
            cv.put(DIRTY, "false");
        }
        SQLiteDatabase db = getDatabase();
        int result;
        // The row write, the relinking of a new server id and the many2many replacement commit
        // together or not at all.
        db.beginTransaction();
        try {
            if (insert) {
                if (!cv.containsKey("id"))
                    cv.put("id", 0);
                long rowId = db.insertOrThrow(getTableName(), null, cv);
                result = (int) rowId;
                localId = result;
            } else {
                // The previous server id is read only when this save writes an id.
                int oldId = cv.containsKey("id") ? selectServerId(localId) : 0;
                result = db.update(getTableName(), cv, "_id = ?", new String[]{String.valueOf(localId)});
                if (result > 0 && oldId > 0 && oldId != cv.getAsInteger("id")) {
                    // A phone-only record (its _id as id) got its server id: links to it follow.
                    ContentValues link = new ContentValues();
                    link.put("rel_id", cv.getAsInteger("id"));
                    for (String rel : linkTablesToThis()) {
                        db.update(rel, link, "rel_id = ?", new String[]{String.valueOf(oldId)});
                    }
                }
            }
            // A many2many value replaces the whole link set. For example, links {3,5} saved with
            // [[6,0,[5,7]]] become (localId,5) and (localId,7).
            if (result > 0) {
                for (Map.Entry<OColumn, List<Integer>> entry : m2m.entrySet()) {
                    String rel = relTable(entry.getKey());
                    db.delete(rel, "base_id = ?", new String[]{String.valueOf(localId)});
                    for (Integer relId : entry.getValue())
                        insertRelation(db, rel, localId, relId);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Sent after commit, even when the update matched no row.
        notifyDataChange();
        return result;
    }

    private void putValue(ContentValues cv, OColumn column, Object value) {
        String key = column.getName();
        if (value == null) {
            cv.putNull(key);
        } else if (column.getType() == OBoolean.class) {
            // Boolean columns always hold "true" or "false", read through ODataRow.asBoolean.
            cv.put(key, ODataRow.asBoolean(value) ? "true" : "false");
        } else if (value instanceof Boolean) {
            // On any other column, the server's false means empty and is stored as NULL, while
            // true is stored as the text "true".
            if ((Boolean) value)
                cv.put(key, "true");
            else
                cv.putNull(key);
        } else if (column.getType() == OInteger.class && value instanceof Number) {
            cv.put(key, ((Number) value).longValue());
        } else {
            cv.put(key, value.toString());
        }
    }

    /**
     * The local _id for a many2one value: a local _id (number, unless from the server), or a
     * server id / [id, "name"] pair, mapped to the related row (created when missing).
     */
    private Integer resolveManyToOne(OColumn column, Object value, boolean fromServer) {
        // null, false and the text "false" all mean no related row.
        if (value == null || Boolean.FALSE.equals(value) || "false".equals(value))
            return null;
        if (value instanceof ODataRow)
            return ((ODataRow) value).getInt("_id");
        // Lists and all server values carry a server id, which is looked up in the related model
        // and created there as a row when missing. The name comes from the list's second element.
        if (value instanceof List || fromServer) {
            Integer serverId = ODataRow.asInteger(value);
            if (serverId == null || serverId <= 0)
                return null;
            String name = null;
            if (value instanceof List && ((List<?>) value).size() > 1)
                name = String.valueOf(((List<?>) value).get(1));
            OModel rel = createInstance(column.getType());
            return rel != null ? rel.findOrCreateServerRow(serverId, name) : null;
        }
        // A plain number from a local write is taken as the related row's _id as given. Values of
        // 0 or less mean none.
        Integer id = ODataRow.asInteger(value);
        return id == null || id <= 0 ? null : id;
    }

    /**
     * The local _id of the row holding that server id, inserting one (with the name) when none.
     */
    public int findOrCreateServerRow(int serverId, String name) {
        // Used for many2one targets seen before their own records are downloaded.
        int localId = selectRowId(serverId);
        if (localId > 0)
            return localId;
        ContentValues cv = new ContentValues();
        cv.put("id", serverId);
        // The placeholder row is marked not dirty, so it is never pushed back to the server.
        cv.put(DIRTY, "false");
        OColumn nameColumn = getColumn(getDefaultNameColumn());
        // The name is stored only when the name column is a stored plain column, not a relation.
        if (name != null && nameColumn != null && nameColumn.isStored()
                && nameColumn.getRelationType() == null) {
            cv.put(nameColumn.getName(), name);
        }
        // A direct insert with no dates, defaults or functional columns and no change
        // notification.
        return (int) getDatabase().insertOrThrow(getTableName(), null, cv);
    }

    private List<Object> nameValue(OColumn column, int localId) {
        // Same [id, name] shape as a server many2one value, but holding the local _id.
        ArrayList<Object> pair = new ArrayList<>();
        pair.add(localId);
        OModel rel = createInstance(column.getType());
        pair.add(rel != null ? rel.getName(localId) : "false");
        return pair;
    }

    /**
     * A many2many value as ids: a list of ids, or commands [[6, 0, [ids]]] / [[4, id]].
     */
    static List<Integer> toIdList(Object value) {
        // For example, [[6,0,[2,3]]] gives [2,3], [[4,9],[4,10]] gives [9,10], and [2,2,3] gives
        // [2,3]. Duplicates are dropped only for plain ids, and other command codes are ignored.
        List<Integer> ids = new ArrayList<>();
        if (value instanceof JSONArray)
            value = OdooClient.fromJson(value);
        if (value instanceof int[]) {
            for (int id : (int[]) value)
                ids.add(id);
        } else if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item instanceof List) {
                    List<?> command = (List<?>) item;
                    int code = ODataRow.asInteger(command.get(0));
                    // A replace command ends parsing, so any items after it are ignored.
                    if (code == 6 && command.size() > 2)
                        return toIdList(command.get(2));
                    if (code == 4 && command.size() > 1)
                        ids.add(ODataRow.asInteger(command.get(1)));
                } else {
                    Integer id = ODataRow.asInteger(item);
                    if (id != null && id > 0 && !ids.contains(id))
                        ids.add(id);
                }
            }
        }
        return ids;
    }

    private static void insertRelation(SQLiteDatabase db, String relTable, int baseId, int relId) {
        ContentValues cv = new ContentValues();
        cv.put("base_id", baseId);
        cv.put("rel_id", relId);
        // SQLiteDatabase.insert reports errors through its -1 return rather than throwing, and
        // that result is not checked here.
        db.insert(relTable, null, cv);
    }

    /**
     * The related record ids of a many2many column for a local row, in link order.
     */
    public List<Integer> selectManyToManyIds(OColumn column, int localId) {
        List<Integer> ids = new ArrayList<>();
        // Ordered by rowid, which is insertion order.
        Cursor cursor = getDatabase().query(relTable(column), new String[]{"rel_id"}, "base_id = ?",
                new String[]{String.valueOf(localId)}, null, null, "rowid");
        try {
            while (cursor.moveToNext())
                ids.add(cursor.getInt(0));
        } finally {
            cursor.close();
        }
        return ids;
    }

    /**
     * Adds links (related record ids) to a many2many column of a local row; false on failure.
     */
    public boolean insertManyToManyIds(OColumn column, int localId, int... relIds) {
        try {
            SQLiteDatabase db = getDatabase();
            List<Integer> existing = selectManyToManyIds(column, localId);
            // Ids already linked are skipped, so repeated calls do not duplicate links.
            for (int relId : relIds) {
                if (!existing.contains(relId))
                    insertRelation(db, relTable(column), localId, relId);
            }
            ContentValues dirty = new ContentValues();
            dirty.put(DIRTY, "true");
            // The owner row becomes dirty so the sync pushes the new links, but write_date is left
            // as it was.
            db.update(getTableName(), dirty, "_id = ?", new String[]{String.valueOf(localId)});
            notifyDataChange();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "insert m2m " + column, e);
            return false;
        }
    }

    /**
     * Replaces the related id oldId by newId in a many2many column of a local row.
     */
    public void updateManyToManyRecord(String column, int localRecordId, int oldRelId, int newRelId) {
        ContentValues cv = new ContentValues();
        cv.put("rel_id", newRelId);
        // The owner row's dirty mark is not changed here.
        getDatabase().update(relTable(getColumn(column)), cv, "base_id = ? AND rel_id = ?",
                new String[]{String.valueOf(localRecordId), String.valueOf(oldRelId)});
        notifyDataChange();
    }

    /**
     * Deletes the matching rows and their many2many links; the server ids of synced rows are
     * recorded for the sync when the model allows deleting on the server.
     */
    public int delete(String selection, String[] args) {
        SQLiteDatabase db = getDatabase();
        // _id and id are read first because the links and the deletion log need both ids.
        List<ODataRow> rows = select(new String[]{"_id", "id"}, selection, args);
        if (rows.isEmpty())
            return 0;
        // Found before the transaction, since building it creates other models' tables.
        List<String> linkTables = linkTablesToThis();
        db.beginTransaction();
        try {
            for (ODataRow row : rows) {
                String localId = String.valueOf(row.getInt("_id"));
                for (OColumn column : columns().values()) {
                    if (column.getRelationType() == OColumn.RelationType.ManyToMany) {
                        // This row's own links are removed by its _id.
                        db.delete(relTable(column), "base_id = ?", new String[]{localId});
                    }
                }
                for (String rel : linkTables) {
                    // Other models' links to this row are removed by its server id.
                    db.delete(rel, "rel_id = ?", new String[]{String.valueOf(row.getInt("id"))});
                }
                // Only rows that reached the server are logged, and only when the model allows
                // server deletes, for selectDeletedServerIds to pick up.
                if (row.getInt("id") > 0 && allowDeleteRecordOnServer()) {
                    ContentValues cv = new ContentValues();
                    cv.put("model", mModelName);
                    cv.put("server_id", row.getInt("id"));
                    db.insert(OSQLite.DELETED_TABLE, null, cv);
                }
                db.delete(getTableName(), "_id = ?", new String[]{localId});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyDataChange();
        return rows.size();
    }

    public int delete(int localId) {
        return delete("_id = ?", new String[]{String.valueOf(localId)});
    }

    /**
     * Deletes rows here only (e.g. records gone from the server): nothing is recorded for the
     * sync.
     */
    public int deleteLocalOnly(String selection, String[] args) {
        SQLiteDatabase db = getDatabase();
        // Removes only the rows. Many2many links stay, and nothing goes into the deletion log.
        int count = db.delete(getTableName(), selection, args);
        notifyDataChange();
        return count;
    }

    /**
     * A plain SQL update of the row of that _id (no defaults, functional columns or sync mark).
     */
    public int rawUpdate(String table, ContentValues values, int localId) {
        // Any table can be named, but the change is always announced on this model's URI.
        return rawUpdate(table, values, "_id = ?", new String[]{String.valueOf(localId)});
    }

    public int rawUpdate(String table, ContentValues values, String selection, String[] args) {
        int count = getDatabase().update(table, values, selection, args);
        notifyDataChange();
        return count;
    }

    // ---------------------------------------------------------------- server

    public ServerDataHelper getServerDataHelper() {
        return new ServerDataHelper(this);
    }

    /**
     * Downloads the model's server records (domain may be null) at once and stores them, with
     * their many2one and many2many records (the download part of a sync).
     */
    public static void quickSyncRecords(ODomain domain, OModel model) {
        quickSyncRecords(domain, model, model.authority());
    }

    /**
     * As quickSyncRecords(domain, model); the authority names the model's sync provider.
     */
    public static void quickSyncRecords(ODomain domain, OModel model, String authority) {
        try {
            // The sync starts with 0 as its last argument. Errors are logged and not rethrown.
            OSyncAdapter.syncDown(model.getContext(), model, domain, 0);
        } catch (Exception e) {
            Log.e(TAG, "quickSyncRecords " + model.getModelName() + ": " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------- sync hooks and flags

    public void onSyncStarted() {
    }

    public void onSyncFinished() {
    }

    public boolean allowCreateRecordOnServer() {
        return true;
    }

    public boolean allowUpdateRecordOnServer() {
        return true;
    }

    public boolean allowDeleteRecordOnServer() {
        // The only flag read in this class: delete consults it before logging server ids.
        return false;
    }

    public boolean allowDeleteRecordInLocal() {
        return false;
    }

    public boolean checkForWriteDate() {
        return false;
    }

    public boolean checkForCreateDate() {
        return false;
    }

    @Override
    public String toString() {
        // The model name, e.g. "sylaria.asset".
        return mModelName;
    }
}
