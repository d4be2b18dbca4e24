/*
 * Exposes each model's table through Android's ContentResolver and picks the model from the URI's
 * first path segment. Queries read the table directly. Inserts, updates and deletes go through the
 * model's own methods, so the model's logic runs. Query cursors are registered for change
 * notification on the requested URI.
 */
package com.sylaria.core.orm.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.sylaria.core.orm.ODataRow;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.OValues;

import java.util.List;

/**
 * The content provider behind {@link OModel#uri()}: content://AUTHORITY/model.name maps to
 * the model's table. It serves {@link #DEFAULT_AUTHORITY} itself (models without an AUTHORITY);
 * the sync providers subclass it with their model's authority.
 */
public class BaseModelProvider extends ContentProvider {

    public static final String DEFAULT_AUTHORITY = "com.sylaria.core.provider.content";

    public String authority() {
        return DEFAULT_AUTHORITY;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private OModel model(Uri uri) {
        List<String> segments = uri.getPathSegments();
        OModel model = segments.isEmpty() ? null : OModel.get(getContext(), segments.get(0), null);
        if (model == null)
            throw new IllegalArgumentException("Unknown model uri " + uri);
        return model;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        OModel model = model(uri);
        Cursor cursor = model.getDatabase().query(model.getTableName(), projection, selection,
                selectionArgs, null, null, sortOrder);
        if (getContext() != null)
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/" + uri.getPathSegments().get(0);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        OModel model = model(uri);
        int id = model.insert(toValues(values));
        // A non-positive id from the model is reported as a failure by returning null.
        return id > 0 ? ContentUris.withAppendedId(model.uri(), id) : null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return model(uri).delete(selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        OModel model = model(uri);
        int count = 0;
        // Only _id is selected to find the matching rows. Each row is then updated through the
        // model and counted only when the model reports success.
        for (ODataRow row : model.select(new String[]{"_id"}, selection, selectionArgs)) {
            if (model.update(row.getInt("_id"), toValues(values)))
                count++;
        }
        return count;
    }

    private static OValues toValues(ContentValues contentValues) {
        OValues values = new OValues();
        // Null ContentValues give empty values rather than an error.
        if (contentValues != null) {
            for (String key : contentValues.keySet())
                values.put(key, contentValues.get(key));
        }
        return values;
    }
}
