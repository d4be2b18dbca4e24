/*
 * Keeps one SQLiteOpenHelper per application context and remembers which model tables it has
 * already checked. get() hands out the shared helper, and closes and replaces it when a different
 * application context arrives. Models call ensureTable() before using a table: it runs their
 * CREATE statements, compares the table's real columns with the declared ones and adds any that
 * are missing, so an older table keeps its rows.
 */
package com.sylaria.core.orm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The app's one SQLite database. Model tables are created on first use by {@link OModel}; this
 * helper only creates the table that records the server ids of rows deleted on the phone.
 */
public class OSQLite extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "sylaria.db";
    public static final int DATABASE_VERSION = 1;
    /**
     * Rows deleted locally that exist on the server: (model, server_id).
     */
    public static final String DELETED_TABLE = "_deleted_records";

    /**
     * Shared helper and the application context it was built for; both are only read and replaced
     * inside the synchronized get().
     */
    private static OSQLite sInstance;
    private static Context sAppContext;

    /**
     * Tables this helper has already checked; a replacement helper starts empty, so it checks
     * every table again.
     */
    private final Set<String> mCreatedTables = new HashSet<>();

    private OSQLite(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The helper of the running application (a new one when the application changed, as between
     * tests).
     */
    public static synchronized OSQLite get(Context context) {
        // Comparing application contexts rather than the caller's context lets every activity and
        // service of one app share a single helper.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sAppContext != app) {
            if (sInstance != null)
                sInstance.close();
            sInstance = new OSQLite(app);
            sAppContext = app;
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DELETED_TABLE + " (model TEXT, server_id INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Creates a model's table once per process: runs the CREATE TABLE IF NOT EXISTS statements,
     * then adds the declared columns that an older table lacks.
     *
     * @param columns column name -> SQL type of the table's declared columns
     */
    synchronized void ensureTable(String table, Map<String, String> columns, String... createStatements) {
        if (mCreatedTables.contains(table))
            return;
        SQLiteDatabase db = getWritableDatabase();
        for (String sql : createStatements)
            db.execSQL(sql);
        Set<String> existing = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (cursor.moveToNext())
                existing.add(cursor.getString(cursor.getColumnIndex("name")));
        } finally {
            cursor.close();
        }
        // Example: existing columns _id and name, declared name and email: only email gets an
        // ALTER TABLE ADD COLUMN with its SQL type.
        for (Map.Entry<String, String> column : columns.entrySet()) {
            if (!existing.contains(column.getKey())) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column.getKey() + " " + column.getValue());
            }
        }
        // Recorded only after every statement succeeded, so an exception leaves the table to be
        // checked again on the next call.
        mCreatedTables.add(table);
    }
}
