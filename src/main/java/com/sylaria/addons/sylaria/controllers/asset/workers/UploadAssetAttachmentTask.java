/*
 * Uploads an asset's local-only attachments to the server, one background task per attachment, and
 * then relinks the asset to the server-side copies. doInBackground picks which asset rows to scan,
 * _uploadTask filters each row's attachments, and uploadAssetAttachment starts an
 * UploadAssetImageManager that creates the attachment on the server and posts notifications for
 * progress and completion. When an upload yields two positive ids, an UpdateAsset task pushes the
 * asset to the server, fills in a missing thumbnail and swaps the old attachment id for the new
 * one. The Asset, IrAttachment and OFileManager built in the constructor are shared by the outer
 * task and both inner task classes.
 */
package com.sylaria.addons.sylaria.controllers.asset.workers;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.sylaria.addons.sylaria.models.asset.Asset;
import com.sylaria.base.addons.ir.IrAttachment;
import com.sylaria.base.addons.ir.feature.OFileManager;
import com.sylaria.core.orm.ODataRow;
import com.sylaria.core.orm.OValues;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.utils.OdooRecordUtils;
import com.sylaria.core.utils.notification.ONotificationBuilder;

import java.util.List;

import odoo.helper.ORecordValues;

public class UploadAssetAttachmentTask extends AsyncTask<ODataRow, Void, Void>{
    private Asset asset;
    private IrAttachment irAttachment;
    private OFileManager fileManager;
    private Context mContext;

    public UploadAssetAttachmentTask(Context context ){
        mContext = context;
        asset = new Asset(mContext, null);
        irAttachment = new IrAttachment(mContext, null);
        fileManager = new OFileManager(mContext);
    }

    @Override
    protected Void doInBackground(ODataRow... params) {
        // One row uploads just that asset, no rows scans every local asset with the latest
        // write_date first, and two or more rows are processed in the order given.
        if (params.length == 1){
            _uploadTask(params[0]);
        } else if (params.length == 0){
            List<ODataRow> assetRows = asset.select(null, null, null, "write_date desc");
            for (ODataRow assetRow: assetRows){
                _uploadTask(assetRow);
            }
        } else {
            for (ODataRow assetRow: params){
                _uploadTask(assetRow);
            }
        }
        return null;
    }

    private void _uploadTask(ODataRow assetRow){
        try {
            int assetId = assetRow.getInt("_id");
            // Resolves the many-to-many "attachments" relation into full attachment rows; an asset
            // with none is skipped.
            List<ODataRow> attachments = assetRow.getM2MRecord("attachments").browseEach();
            if (attachments.size() > 0) {
                for (ODataRow attachment : attachments) {
                    // Only attachments whose id still equals their local _id are uploaded; e.g. id
                    // 7 with _id 7 is sent, while id 120 with _id 7 is left alone.
                    if (attachment.getInt("id").equals(attachment.getInt("_id"))) {
                        uploadAssetAttachment(attachment.getInt("_id"), assetId);
                    }
                }
            }
        } catch (Exception e){

        }
    }

    /**
     * Runs after one attachment upload, holding the asset's local _id and the attachment's old and
     * new ids until onPostExecute swaps them.
     */
    private class UpdateAsset extends AsyncTask<Void, Void, Boolean> {
        private int assetRowId;
        private int oldId;
        private int newId;

        public UpdateAsset(int assetRowId, int oldId, int newId){
            this.assetRowId = assetRowId;
            this.oldId = oldId;
            this.newId = newId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result;
            // Reads the asset fresh from the local table so the server write carries its current
            // values.
            ODataRow dataRow = asset.browse(this.assetRowId);
            ORecordValues dataToUpdateOnServer = OdooRecordUtils.createRecordValues(asset, dataRow);
            // An update result of -1 or less counts as failure, and zero or more counts as
            // success.
            if (asset.getServerDataHelper().updateOnServer(dataToUpdateOnServer, asset.selectServerId(this.assetRowId)) > -1) {
                List<ODataRow> assetImages = dataRow.getM2MRecord("attachments").browseEach();
                // The thumbnail is filled only when the asset has at least one attachment and
                // thumb_img holds the string "false"; the first attachment's file_uri becomes
                // thumb_img and has_thumbnail is set to the string "true".
                if (assetImages.size() > 0 && dataRow.getString("thumb_img").equals("false")){
                    OValues values = new OValues();
                    values.put("has_thumbnail", "true");
                    values.put("thumb_img", assetImages.get(0).getString("file_uri"));
                    asset.update(assetRowId, values);
                }
                result = true;
            } else{
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs whether or not the server update succeeded: in every many-to-many column whose
            // related class is IrAttachment, oldId is replaced by newId for this asset row.
            List<OColumn> columns = asset.getColumns();
            for (OColumn column: columns){
                if (column.getRelationType() == OColumn.RelationType.ManyToMany){
                    if (column.getType() == IrAttachment.class) {
                        asset.updateManyToManyRecord(column.getName(), assetRowId, oldId, newId);
                    }
                }
            }
        }
    }

    /**
     * Uploads one attachment row in the background, with an indeterminate progress notification
     * before and a completion notification after.
     */
    private class UploadAssetImageManager extends AsyncTask<ODataRow, Void, Boolean> {
        private ODataRow dataToUpload;
        private ONotificationBuilder notificationBuilder;
        private ODataRow uploadResult;
        /**
         * Local _id of the asset that owns the attachment; -1 until the constructor sets it.
         */
        private int assetId = -1;

        public UploadAssetImageManager(ONotificationBuilder builder, int assetId) {
            this.notificationBuilder = builder;
            this.assetId = assetId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            notificationBuilder.allowVibrate(false);
            notificationBuilder.withRingTone(false);
            // Zero max and zero progress with indeterminate set give a moving bar, since the
            // upload reports no byte counts.
            notificationBuilder.setProgress(0, 0, true);
            notificationBuilder.build().show();
        }

        @Override
        protected Boolean doInBackground(ODataRow... params) {
            dataToUpload = params[0];
            uploadResult = createDataOnServer(dataToUpload);
            // True only when createDataOnServer returned a row, that is when the local write-back
            // succeeded.
            return uploadResult != null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null) {
                if (uploadResult != null) {
                    // The in-progress notification is keyed by the attachment's local _id, so it
                    // is cancelled and the completion notice reuses the same id.
                    ONotificationBuilder.cancelNotification(mContext, uploadResult.getInt("_id"));
                    ONotificationBuilder builder = new ONotificationBuilder(mContext, uploadResult.getInt("_id"));
                    builder.allowVibrate(true);
                    builder.withRingTone(true);
                    builder.setTitle(uploadResult.getString("name"));
                    builder.setText("Upload Complete");
                    builder.setBigText("Upload Complete");
                    // A preview is attached only for image types whose file_uri is not the string
                    // "false".
                    if (uploadResult.getString("file_type").contains("image") && !uploadResult.getString("file_uri").equals("false")) {
                        Bitmap bmp = fileManager.getBitmapFromURI(Uri.parse(uploadResult.getString("file_uri")));
                        builder.setBigPicture(bmp);
                    }
                    builder.build().show();
                    // createDataOnServer put the server id into dataToUpload; until then the
                    // phone-only attachment carried its _id as id.
                    int oldId = dataToUpload.getInt("_id");
                    int newId = uploadResult.getInt("id");
                    // The relink runs only when both ids are positive; e.g. oldId 7 and newId 120
                    // relink, while a server id of 0 or less leaves the asset untouched.
                    if (oldId > 0 && newId > 0) {
                        UpdateAsset assetUpdate = new UpdateAsset(assetId, oldId, newId);
                        // SERIAL_EXECUTOR queues the relink behind other serial tasks, so relinks
                        // run one at a time.
                        assetUpdate.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }
                } else {
                    // When the write-back failed, the cancel call is made with no notification id.
                    ONotificationBuilder.cancelNotification(mContext);
                }
            }
        }

        public ODataRow createDataOnServer(ODataRow data) {
            // Converts the local attachment values into server values tagged with the asset's
            // model name, then stores the id returned by the server create in the row's "id"
            // field.
            ORecordValues valuesToUpload = IrAttachment.valuesToData(irAttachment, data.toValues(), asset.getModelName(), 0);
            data.put("id", irAttachment.getServerDataHelper().createOnServer(valuesToUpload));
            // Writes the row, now carrying the server id, back under the same local _id; the
            // re-read row is returned only if that write succeeded, otherwise null.
            boolean updated = irAttachment.update(data.getInt("_id"), data.toValues());
            return updated ? irAttachment.browse(data.getInt("_id")) : null;
        }
    }

    private void uploadAssetAttachment(int attachment_id, int asset_id){
        // The attachment's local _id doubles as its notification id, so each attachment gets its
        // own notification.
        ODataRow attachment = irAttachment.browse(attachment_id);
        ONotificationBuilder builder = new ONotificationBuilder(mContext, attachment.getInt("_id"));
        builder.setTitle("Uploading " + attachment.getString("name"));
        builder.setText("Upload in progress");
        builder.setOngoing(true);
        builder.setAutoCancel(true);
        // Images with a file_uri other than the string "false" also show their bitmap in the
        // in-progress notification.
        if (attachment.getString("file_type").contains("image") && !attachment.getString("file_uri").equals("false")) {
            Bitmap bmp = fileManager.getBitmapFromURI(Uri.parse(attachment.getString("file_uri")));
            builder.setBigPicture(bmp);
        }
        UploadAssetImageManager  uploader = new UploadAssetImageManager(builder, asset_id);
        // SERIAL_EXECUTOR makes the attachments upload one at a time in the order they were found.
        uploader.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, attachment);
    }

}
