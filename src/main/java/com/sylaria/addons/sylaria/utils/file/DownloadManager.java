/*
 * Reads an attachment's base64 content from the server in the background, writes it as a file in
 * the images folder and records the file's uri on the local row. onPreExecute shows an ongoing
 * notification keyed by the attachment's local id. doInBackground does the read, the write and the
 * local update. onPostExecute cancels that same notification and passes the freshly browsed row,
 * or null on any failure, to the listener, so the listener has to be set before execute.
 */
package com.sylaria.addons.sylaria.utils.file;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.sylaria.base.addons.ir.IrAttachment;
import com.sylaria.base.addons.ir.feature.OFileManager;
import com.sylaria.core.orm.ODataRow;
import com.sylaria.core.orm.OValues;
import com.sylaria.core.utils.notification.ONotificationBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

/**
 * Downloads an attachment's content (ir.attachment "datas" read by its server id) into the app's
 * images folder, stores the file's uri in "file_uri" (and the server's mimetype as "file_type"
 * when it has none) and hands the re-read row to the DownloadListener, or null on failure.
 * With notify (the default) a notification shows while the download runs.
 */
public class DownloadManager extends AsyncTask<ODataRow, Void, ODataRow> {
    private static final String TAG = DownloadManager.class.getSimpleName();
    private Context mContext;
    /**
     * Local _id of the attachment row; it is also the notification id, so showing and cancelling
     * always refer to the same notification.
     */
    private int mAttachmentId;
    private boolean mNotify;
    private IrAttachment mIrAttachment;
    private DownloadListener mListener;

    public DownloadManager(Context context, int attachmentLocalId) {
        this(context, attachmentLocalId, true);
    }

    public DownloadManager(Context context, int attachmentLocalId, boolean notify) {
        mContext = context;
        mAttachmentId = attachmentLocalId;
        mNotify = notify;
        // One model serves both purposes: it browses the local row and, through its server data
        // helper, reads the server record.
        mIrAttachment = new IrAttachment(context, null);
    }

    public void setDownloadListener(DownloadListener listener) {
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (mNotify) {
            ONotificationBuilder builder = new ONotificationBuilder(mContext, mAttachmentId);
            builder.setTitle("Downloading attachment");
            builder.setText("Download in progress");
            builder.setOngoing(true);
            // Indeterminate progress, since no byte counts are reported while downloading.
            builder.setProgress(0, 0, true);
            builder.build().show();
        }
    }

    @Override
    protected ODataRow doInBackground(ODataRow... params) {
        try {
            ODataRow attachment = mIrAttachment.browse(mAttachmentId);
            // The server id is needed for the read. getInt gives 0 for an unset or "false" id and
            // null for non-numeric text, and each of these ends the task with null.
            if (attachment == null || attachment.getInt("id") == null || attachment.getInt("id") <= 0) {
                return null;
            }
            JSONArray records = mIrAttachment.getServerDataHelper().read(
                    Collections.singletonList(attachment.getInt("id")),
                    Arrays.asList("name", "datas", "mimetype", "file_type"));
            JSONObject record = records.length() > 0 ? records.getJSONObject(0) : null;
            // Only text content can be decoded, so an empty result or a non-string datas value
            // such as JSON false ends the task with null.
            if (record == null || !(record.opt("datas") instanceof String)) {
                return null;
            }
            byte[] content = Base64.decode(record.getString("datas"), Base64.DEFAULT);
            // Example: server id 42 and name "my report.pdf" give "attachment_42_my_report.pdf";
            // the id prefix keeps two attachments with the same name apart.
            File file = new File(OFileManager.getImagesDir(mContext),
                    "attachment_" + attachment.getInt("id") + "_" + fileName(attachment, record));
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(content);
            } finally {
                // Closed in finally even when write throws; the exception then reaches the catch
                // below and the task returns null.
                out.close();
            }
            OValues values = new OValues();
            values.put("file_uri", Uri.fromFile(file).toString());
            // getString reads an unset value as "false", so the server's mimetype is copied only
            // when the local row has no type yet. A missing mimetype stores "false" again.
            if (attachment.getString("file_type").equals("false")) {
                values.put("file_type", record.optString("mimetype", "false"));
            }
            // The row is browsed again after the update so the listener gets the new file_uri; a
            // failed update gives null.
            return mIrAttachment.update(mAttachmentId, values) ? mIrAttachment.browse(mAttachmentId) : null;
        } catch (Exception e) {
            Log.e(TAG, "download of attachment " + mAttachmentId + " failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(ODataRow result) {
        if (mNotify) {
            ONotificationBuilder.cancelNotification(mContext, mAttachmentId);
        }
        // The listener is optional; without one the result is dropped.
        if (mListener != null) {
            mListener.onDownloadFinished(result);
        }
    }

    /** The attachment's name made safe as a file name. */
    private static String fileName(ODataRow attachment, JSONObject record) {
        String name = attachment.getString("name");
        // An unset local name (read as "false") falls back to the server's name, then to "file".
        // Every character other than letters, digits, dot, underscore and dash becomes "_", so
        // "a/b c.jpg" becomes "a_b_c.jpg".
        if (name.equals("false")) {
            name = record.optString("name", "file");
        }
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
