/*
 * Keeps each run's settings (model, domain, limit, listener) in fields that onPerformSync clears
 * and the service fills again before every run. The sync steps are static and take the model as an
 * argument, so syncDown can reuse the download outside a sync. The server ids that the upload
 * leaves unsynced become the download's skip set. A failure stops the remaining steps, but the
 * status broadcasts and the change notification are still sent. Only a run that finished every
 * step asks the listener for the next model.
 */
package com.sylaria.core.service;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.sylaria.core.orm.ODataRow;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.support.OUser;
import com.sylaria.core.support.sync.SyncUtils;
import com.sylaria.core.utils.OdooRecordUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import odoo.helper.ODomain;
import odoo.helper.ORecordValues;
import odoo.helper.OdooException;

/**
 * Syncs one model with the server. Each sync: the owning service's performDataSync configures
 * the adapter (domain, limit, finish listener); the model's onSyncStarted(); rows created or
 * changed on the phone are created/written on the server with their local-only one2many children;
 * rows deleted on the phone are unlinked there (allowDeleteRecordOnServer); the server's records
 * (domain, limit) are stored with their many2one, many2many and one2many records; then onSyncFinished(), a
 * {@link #ACTION_SYNC_STATUS} broadcast and a sync request for the listener's next model, which
 * the service of that model's authority runs.
 */
public class OSyncAdapter extends AbstractThreadedSyncAdapter {
    public static final String TAG = OSyncAdapter.class.getSimpleName();
    /**
     * LocalBroadcastManager action sent when a model's sync starts and ends; extras
     * {@link #KEY_MODEL} (model name) and {@link #KEY_REFRESHING} (boolean).
     */
    public static final String ACTION_SYNC_STATUS = "com.sylaria.core.service.SYNC_STATUS";
    public static final String KEY_MODEL = "model";
    public static final String KEY_REFRESHING = "refreshing";

    private Context mContext;
    private Class<? extends OModel> mModelClass;
    private OSyncService mService;
    /**
     * Rebuilt for each run's user; the instance made in the constructor uses the current user and
     * is only what getModel returns before the first run.
     */
    private OModel mModel;
    /**
     * Set by the service during each run; null means no filter on the download.
     */
    private ODomain mDomain;
    private int mLimit = 0;
    private ISyncFinishListener mFinishListener;

    public OSyncAdapter(Context context, Class<? extends OModel> model, OSyncService service,
                        boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        mContext = context;
        mModelClass = model;
        mService = service;
        mModel = newModel(context, model, OUser.current(context));
    }

    /**
     * The model this adapter syncs, built with the current user.
     */
    public OModel getModel() {
        return mModel;
    }

    public void setDomain(ODomain domain) {
        mDomain = domain;
    }

    /**
     * The most records the download takes (0: no limit).
     */
    public OSyncAdapter syncDataLimit(int limit) {
        mLimit = limit;
        return this;
    }

    public OSyncAdapter onSyncFinish(ISyncFinishListener listener) {
        mFinishListener = listener;
        return this;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        // An account from the sync framework selects its user; without one the app's current user
        // is synced. A missing user or host counts as an auth error, and nothing runs.
        OUser user = account != null ? OUser.fromAccount(mContext, account) : OUser.current(mContext);
        if (user == null || user.getHost() == null) {
            syncResult.stats.numAuthExceptions++;
            return;
        }
        mModel = newModel(mContext, mModelClass, user);
        // The previous run's settings are cleared before the service configures this one, so a
        // service that sets no domain or listener gets none rather than old ones.
        mDomain = null;
        mLimit = 0;
        mFinishListener = null;
        if (mService != null) {
            mService.performDataSync(this, extras, user);
        }
        // Sent before the try and again after it, so listeners always see the refreshing flag go
        // back to false, even after an error.
        sendSyncStatus(true);
        boolean done = false;
        try {
            mModel.onSyncStarted();
            // The upload runs before the download, so rows just written come back as the server
            // stored them. Rows that could not be uploaded are returned so the download skips
            // them.
            Set<Integer> kept = uploadRecords(mModel, syncResult);
            deleteOnServer(mModel, syncResult);
            syncResult.stats.numEntries += download(mModel, mDomain, mLimit, kept);
            removeGoneRecords(mModel, syncResult);
            mModel.onSyncFinished();
            done = true;
        } catch (OdooException e) {
            Log.e(TAG, "Sync " + mModel.getModelName() + ": " + e.getMessage());
            // Server or network failures count as I/O errors and any other exception as a parse
            // error; either one stops the remaining steps and the chain to the next model.
            syncResult.stats.numIoExceptions++;
        } catch (Exception e) {
            Log.e(TAG, "Sync " + mModel.getModelName(), e);
            syncResult.stats.numParseExceptions++;
        }
        sendSyncStatus(false);
        // Notifying the model's URI refreshes the cursors registered by the content provider,
        // whether or not the sync completed.
        mContext.getContentResolver().notifyChange(mModel.uri(), null, false);
        if (done && mFinishListener != null) {
            OSyncAdapter next = mFinishListener.performNextSync(user, syncResult);
            if (next != null && next.getModel() != null) {
                // The next model is synced by the service of its own authority, whose
                // performDataSync sets its domain, limit and listener.
                SyncUtils.get(mContext).requestSync(next.getModel().authority());
            }
        }
    }

    private void sendSyncStatus(boolean refreshing) {
        Intent intent = new Intent(ACTION_SYNC_STATUS);
        intent.putExtra(KEY_MODEL, mModel.getModelName());
        intent.putExtra(KEY_REFRESHING, refreshing);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Downloads the model's server records (domain may be null, limit 0 = all) and stores them
     * with their related records, as a sync does. Returns the number stored.
     */
    public static int syncDown(Context context, OModel model, ODomain domain, int limit)
            throws OdooException {
        // An empty skip set means every downloaded record is passed to storeServerRecord.
        return download(model, domain, limit, new HashSet<Integer>());
    }

    // ---------------------------------------------------------------- upload

    /**
     * Creates/writes the rows changed here (and their local-only one2many children). Returns the
     * server ids of rows that are still unsynced, which the download must not overwrite.
     */
    private static Set<Integer> uploadRecords(OModel model, SyncResult result)
            throws OdooException {
        Set<Integer> kept = new HashSet<>();
        // Filled by uploadChildren with the child models that uploaded rows; each of them gets
        // onSyncFinished once.
        Set<OModel> touched = new LinkedHashSet<>();
        for (ODataRow row : model.selectDirty()) {
            int serverId = row.getInt("id");
            // Example: a new row (id 0) on a model without create permission, or a synced row (id
            // 7) without update permission, is left dirty. Only id 7 joins kept, because a new row
            // has no server record to protect.
            if ((serverId <= 0 && !model.allowCreateRecordOnServer())
                    || (serverId > 0 && !model.allowUpdateRecordOnServer())) {
                if (serverId > 0)
                    kept.add(serverId);
                continue;
            }
            uploadRow(model, row);
            if (serverId <= 0)
                result.stats.numInserts++;
            else
                result.stats.numUpdates++;
        }
        uploadChildren(model, touched, new HashSet<String>());
        for (OModel child : touched)
            child.onSyncFinished();
        return kept;
    }

    /**
     * Creates (id 0) or writes one row on the server and marks it synced; returns its server id.
     */
    private static int uploadRow(OModel model, ODataRow row) throws OdooException {
        ORecordValues values = OdooRecordUtils.createRecordValues(model, row);
        int serverId = row.getInt("id");
        if (serverId <= 0) {
            // For a new row, the id returned by create is what markSynced stores, linking the
            // local _id to the server record.
            serverId = model.getServerDataHelper().create(values);
        } else {
            model.getServerDataHelper().write(values, serverId);
        }
        model.markSynced(row.getInt("_id"), serverId);
        return serverId;
    }

    /**
     * Uploads, for every one2many column of the model, the child rows made or changed here whose
     * parent is on the server, then the children of those models; the child models that uploaded
     * rows are added to touched.
     */
    private static void uploadChildren(OModel model, Set<OModel> touched,
                                       Set<String> visited) throws OdooException {
        // Marked before the columns are walked, so a model reached again through a cycle of
        // one2many columns is not processed twice.
        visited.add(model.getModelName());
        for (OColumn column : model.getColumns()) {
            if (column.getRelationType() != OColumn.RelationType.OneToMany)
                continue;
            OModel child = model.createInstance(column.getType());
            String inverse = model.getOneToManyInverse(column);
            if (child == null || inverse == null
                    || visited.contains(child.getModelName())) {
                continue;
            }
            // Takes the children that point to a parent and were either never uploaded or changed
            // here, oldest _id first.
            List<ODataRow> rows = child.select(null, inverse + " IS NOT NULL AND (id IS NULL OR id <= 0"
                    + " OR _is_dirty = 'true')", null, "_id");
            boolean uploaded = false;
            for (ODataRow row : rows) {
                // A child whose parent has no server id yet is skipped and stays pending until a
                // later sync has uploaded the parent.
                if (model.selectServerId(row.getInt(inverse)) <= 0)
                    continue;
                uploadRow(child, row);
                uploaded = true;
            }
            if (uploaded)
                touched.add(child);
            // The recursion runs even when nothing was uploaded, so grandchildren under existing
            // parents are still checked.
            uploadChildren(child, touched, visited);
        }
    }

    /**
     * Unlinks on the server the rows deleted here, when the model allows it.
     */
    private static void deleteOnServer(OModel model, SyncResult result)
            throws OdooException {
        if (!model.allowDeleteRecordOnServer())
            return;
        List<Integer> ids = model.selectDeletedServerIds();
        for (Integer id : ids) {
            try {
                // Each id is unlinked on its own, so one failure does not stop the others.
                model.getServerDataHelper().unlink(Collections.singletonList(id));
                result.stats.numDeletes++;
            } catch (OdooException e) {
                // Already gone on the server: nothing left to do for it
                Log.w(TAG, "unlink " + model.getModelName() + " " + id + ": " + e.getMessage());
            }
        }
        // Cleared after the loop, including the ids whose unlink failed, so those are not tried
        // again.
        model.clearDeletedServerIds();
    }

    // ---------------------------------------------------------------- download

    /**
     * Stores the server's records for the domain and limit, then the many2one, many2many and
     * one2many records they point to. Records whose server id is in skip are left as they are here.
     */
    private static int download(OModel model, ODomain domain, int limit,
                                Set<Integer> skip) throws OdooException {
        // serverFields leaves out local and computed columns, so only the columns kept on the
        // server are requested.
        JSONArray records = model.getServerDataHelper().searchRead(domain, serverFields(model), limit);
        Map<OColumn, Set<Integer>> related = new LinkedHashMap<>();
        int stored = 0;
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            // A record whose row is still unsynced here is skipped, and so are its related
            // records.
            if (record == null || skip.contains(record.optInt("id")))
                continue;
            if (model.storeServerRecord(record) > 0)
                stored++;
            collectRelated(model, record, related);
        }
        // Related records are fetched with one read per column and stored as they come; their own
        // relations are not followed.
        for (Map.Entry<OColumn, Set<Integer>> entry : related.entrySet()) {
            OModel rel = model.createInstance(entry.getKey().getType());
            if (rel == null || entry.getValue().isEmpty())
                continue;
            JSONArray relRecords = rel.getServerDataHelper().read(new ArrayList<>(entry.getValue()),
                    serverFields(rel));
            for (int i = 0; i < relRecords.length(); i++) {
                JSONObject record = relRecords.optJSONObject(i);
                if (record != null)
                    rel.storeServerRecord(record);
            }
        }
        return stored;
    }

    /**
     * Adds the server ids of the record's relational values, by column.
     */
    private static void collectRelated(OModel model, JSONObject record, Map<OColumn, Set<Integer>> related) {
        for (OColumn column : model.getColumns()) {
            OColumn.RelationType type = column.getRelationType();
            if (type == null) {
                continue;
            }
            // A value that is not a non-empty array, such as false, is skipped for this record.
            JSONArray value = record.optJSONArray(column.getName());
            if (value == null || value.length() == 0)
                continue;
            Set<Integer> ids = related.get(column);
            if (ids == null) {
                ids = new LinkedHashSet<>();
                related.put(column, ids);
            }
            // A many2one value is [id, name], so only its first element is an id; for example [12,
            // "Name"] adds 12. One2many and many2many values are lists of ids, and all of them are
            // added.
            if (type == OColumn.RelationType.ManyToOne) {
                ids.add(value.optInt(0));
            } else {
                for (int i = 0; i < value.length(); i++)
                    ids.add(value.optInt(i));
            }
        }
    }

    /**
     * The model's server fields: its columns except local and functional ones.
     */
    private static List<String> serverFields(OModel model) {
        List<String> fields = new ArrayList<>();
        for (OColumn column : model.getColumns()) {
            if (column.isLocal() || column.isFunctional()) {
                continue;
            }
            fields.add(column.getName());
        }
        return fields;
    }

    /**
     * When the model allows it, deletes here the synced rows whose record is gone from the server.
     */
    private static void removeGoneRecords(OModel model, SyncResult result)
            throws OdooException {
        if (!model.allowDeleteRecordInLocal())
            return;
        List<Integer> local = model.selectServerIds();
        if (local.isEmpty())
            return;
        JSONArray ids = new JSONArray();
        for (Integer id : local)
            ids.put(id);
        ODomain domain = new ODomain();
        domain.add("id", "in", ids);
        // A single search_read over all local ids with limit 0 returns the ids still on the
        // server. Example: local ids 5, 7 and 9 with 5 and 9 found: only the row with id 7 is
        // deleted here.
        JSONArray found = model.getServerDataHelper().searchRead(domain, Collections.singletonList("id"), 0);
        Set<Integer> present = new HashSet<>();
        for (int i = 0; i < found.length(); i++)
            present.add(found.optJSONObject(i).optInt("id"));
        for (Integer id : local) {
            if (!present.contains(id)) {
                model.deleteLocalOnly("id = ?", new String[]{String.valueOf(id)});
                result.stats.numDeletes++;
            }
        }
    }

    private static OModel newModel(Context context, Class<? extends OModel> modelClass, OUser user) {
        try {
            // Models must have a public (Context, OUser) constructor; any reflection failure
            // becomes an IllegalArgumentException that names the class.
            Constructor<? extends OModel> constructor = modelClass.getConstructor(Context.class, OUser.class);
            return constructor.newInstance(context, user);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot build model " + modelClass, e);
        }
    }
}
