/*
 * Uploads attachments that exist only on the device and then relinks them to the records that own
 * them. doInBackground picks the rows: the one row given, every model row newest-written first
 * when none are given, or each row given. For each row, _uploadTask finds attachments not yet on
 * the server and uploadAssetAttachment queues an UploadAssetImageManager behind an ongoing
 * notification. That task creates the attachment on the server, stores the server id locally,
 * posts a completion notification and queues UpdateAsset, which pushes the owning record and
 * updates its many-to-many attachment links from the old id to the new one.
 */
package com.sylaria.addons.sylaria.support.base.workers;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.sylaria.base.addons.ir.IrAttachment;
import com.sylaria.base.addons.ir.feature.OFileManager;
import com.sylaria.core.orm.ODataRow;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.OValues;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.utils.OdooRecordUtils;
import com.sylaria.core.utils.notification.ONotificationBuilder;

import java.util.List;

import odoo.helper.ORecordValues;

/**
 * AsyncTask to upload the attachments of the model records to the server
 */
public abstract class UploadAttachmentTaskBase extends AsyncTask<ODataRow, Void, Void> {

    private Context mContext;
    /**
     * Attachment model shared with the nested tasks for browsing, server creation and local
     * updates.
     */
    private IrAttachment irAttachment;
    private OFileManager fileManager;
    /**
     * Model whose rows own the attachments through their attachments many-to-many field;
     * UpdateAsset also updates and relinks through it.
     */
    private OModel mModel;

    public UploadAttachmentTaskBase(Context context, OModel model) {
        mContext = context;
        irAttachment = new IrAttachment(mContext, null);
        fileManager = new OFileManager(mContext);
        mModel = model;
    }

    @Override
    protected Void doInBackground(ODataRow... params) {
        // A single row uploads just its own attachments.
        if (params.length == 1)
            _uploadTask(params[0]);
        else if (params.length == 0) {
            // No rows given means every row of the model is processed, most recently written
            // first.
            List<ODataRow> assetRows = mModel.select(null, null, null, "write_date desc");
            for (ODataRow assetRow : assetRows)
                _uploadTask(assetRow);
        } else {
            // Two or more rows are processed in the order given.
            for(ODataRow assetRow : params)
                _uploadTask(assetRow);
        }
        return null;
    }

    private void _uploadTask(ODataRow param) {
        // Any exception while reading a row or its attachments is swallowed, so the caller's loop
        // carries on with the next row.
        try {
            int assetId = param.getInt("_id");
            List<ODataRow> attachments = param.getM2MRecord("attachments").browseEach();
            if (attachments.size() > 0) {
                for (ODataRow attachment : attachments) {
                    // Attachments with a null _id are skipped; an id still equal to the local _id
                    // marks one that has no server id yet.
                    if (attachment.getInt("_id") != null && attachment.getInt("_id").equals(attachment.getInt("id"))) //Asset Images which are present only on phone storage
                        uploadAssetAttachment(attachment.getInt("_id"), assetId);
                }
            }
        }
        catch (Exception ex) {

        }
    }

    private void uploadAssetAttachment(int attachment_id, int asset_id) {
        ODataRow attachment = irAttachment.browse(attachment_id);
        // The notification id is the attachment's local _id, which lets onPostExecute cancel it
        // and reuse it once the refreshed row comes back.
        ONotificationBuilder builder = new ONotificationBuilder(mContext, attachment.getInt("_id"));
        builder.setTitle("Uploading " + attachment.getString("name"));
        builder.setText("Upload in progress");
        builder.setOngoing(true);
        builder.setAutoCancel(true);

        // Only image files get a preview, and a file_uri holding the string "false" is treated as
        // having no file to load.
        if (attachment.getString("file_type").contains("image") && !attachment.getString("file_uri").equals("false")) {
            Bitmap bmp = fileManager.getBitmapFromURI(Uri.parse(attachment.getString("file_uri")));
            builder.setBigPicture(bmp);
        }

        UploadAssetImageManager uploader = new UploadAssetImageManager(builder, asset_id);
        // The serial executor runs the uploads one at a time in queue order, on the same queue as
        // the UpdateAsset tasks they start.
        uploader.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, attachment);
    }

    /**
     * Creates one attachment on the server in the background and handles the notifications and
     * record relinking around it.
     */
    private class UploadAssetImageManager extends AsyncTask<ODataRow, Void, Boolean> {

        /**
         * dataToUpload is the row passed in, which createDataOnServer changes; uploadResult is the
         * reloaded local row, or null when the local update failed.
         */
        private ODataRow uploadResult, dataToUpload;
        private ONotificationBuilder notificationBuilder;
        /**
         * Local _id of the record that owns the attachment; passed on to UpdateAsset.
         */
        private int assetId = -1;

        public UploadAssetImageManager(ONotificationBuilder builder, int assetId) {
            notificationBuilder = builder;
            this.assetId = assetId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            notificationBuilder.allowVibrate(false);
            notificationBuilder.withRingTone(false);
            // Indeterminate progress, since the upload reports no byte counts.
            notificationBuilder.setProgress(0, 0, true);
            notificationBuilder.build().show();
        }

        @Override
        protected Boolean doInBackground(ODataRow... params) {
            dataToUpload = params[0];
            uploadResult = createDataOnServer(dataToUpload);
            // False only when createDataOnServer returned null.
            return uploadResult != null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null) {

                // Success is decided by uploadResult; result only mirrors it.
                if (uploadResult != null) {
                    // The ongoing notification used the same local _id, so it is cancelled and a
                    // new one with sound and vibration is posted under that id.
                    ONotificationBuilder.cancelNotification(mContext, uploadResult.getInt("_id"));
                    ONotificationBuilder builder = new ONotificationBuilder(mContext, uploadResult.getInt("_id"));
                    builder.allowVibrate(true);
                    builder.withRingTone(true);
                    builder.setTitle(uploadResult.getString("name"));
                    builder.setText("Upload Complete");
                    builder.setBigText("Upload Complete");

                    if (uploadResult.getString("file_type").contains("image") && !uploadResult.getString("file_uri").equals("false")) {
                        Bitmap bmp = fileManager.getBitmapFromURI(Uri.parse(uploadResult.getString("file_uri")));
                        builder.setBigPicture(bmp);
                    }
                    builder.build().show();
                    // createDataOnServer put the server id into dataToUpload; until then the
                    // phone-only attachment carried its _id as id.
                    int oldId = dataToUpload.getInt("_id");
                    int newId = uploadResult.getInt("id");

                    // Relinking needs two positive ids; for example, local _id 12 uploaded as
                    // server id 345 queues UpdateAsset(assetId, 12, 345).
                    if (oldId > 0 && newId > 0) {
                        UpdateAsset assetUpdate = new UpdateAsset(assetId, oldId, newId);
                        assetUpdate.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }
                }
                else
                    ONotificationBuilder.cancelNotification(mContext);
            }
        }

        /**
         * creates the data on server and if successful, updates the local attachment with the new server ID
         *
         * @return the updated local attachment row, or null when the local update failed
         */
        public ODataRow createDataOnServer(ODataRow param) {

            // Turns the local attachment values into server record values tied to the owning
            // model's name.
            ORecordValues valuesToUpload = IrAttachment.valuesToData(irAttachment, param.toValues(), mModel.getModelName(), 0);

            // The returned server id replaces id in the row, so the update below stores it and the
            // attachment no longer passes the device-only test in _uploadTask.
            param.put("id", irAttachment.getServerDataHelper().createOnServer(valuesToUpload));
            boolean updated = irAttachment.update(param.getInt("_id"), param.toValues());
            return (updated) ? irAttachment.browse(param.getInt("_id")) : null;
        }
    }

    /**
     * Pushes the owning record to the server, fills in a missing thumbnail, then updates its
     * attachment links.
     */
    private class UpdateAsset extends AsyncTask<Void, Void, Boolean> {
        /**
         * Local _id of the owning record; oldId and newId are the attachment's local id and its
         * new server id.
         */
        private int modelRowId;
        private int oldId;
        private int newId;

        public UpdateAsset(int modelRowId, int oldId, int newId){
            this.modelRowId = modelRowId;
            this.oldId = oldId;
            this.newId = newId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ODataRow dataRow = mModel.browse(this.modelRowId);
            ORecordValues dataToUpdateOnServer = OdooRecordUtils.createRecordValues(mModel, dataRow);
            // The record is updated on the server under its server id, looked up from the local
            // _id.
            int result = mModel.getServerDataHelper().updateOnServer(dataToUpdateOnServer, mModel.selectServerId(this.modelRowId));

            // Any result from -1 upward counts as success.
            if (result > -1) {

                List<ODataRow> assetImages = dataRow.getM2MRecord("attachments").browseEach();

                // A thumbnail is set only when the record has none yet (stored as "false") and has
                // at least one attachment; the first attachment's file_uri is used.
                if (assetImages.size() > 0 && dataRow.getString("thumb_img").equals("false")) {
                    OValues values = new OValues();
                    values.put("has_thumbnail", "true");
                    values.put("thumb_img", assetImages.get(0).getString("file_uri"));
                    mModel.update(this.modelRowId, values);
                }
                return true;
            }
            else
                return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Runs whether or not the server update succeeded; oldId and newId go to
            // updateManyToManyRecord for each many-to-many column that points to IrAttachment.
            List<OColumn> columns = mModel.getColumns();
            for (OColumn column: columns) {
                if (column.getRelationType() == OColumn.RelationType.ManyToMany
                        && column.getType() == IrAttachment.class) {
                    mModel.updateManyToManyRecord(column.getName(), this.modelRowId, this.oldId, this.newId);
                }
            }
        }
    }
}
