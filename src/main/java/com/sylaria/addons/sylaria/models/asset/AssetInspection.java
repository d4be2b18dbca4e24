/*
 * Inspection model. After each sync, it uploads inspection attachments that exist only on the
 * phone. For each such attachment, the upload shows a progress notification, creates the
 * attachment on the server, stores the returned server id locally, and shows a completion
 * notification with an image preview when possible. It then re-sends the inspection to the server
 * and rewrites its attachment links from the old id to the new one. Every step is an AsyncTask on
 * the serial executor, so uploads and updates run one at a time in queue order.
 */
package com.sylaria.addons.sylaria.models.asset;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.sylaria.addons.sylaria.models.assignment.AssignmentLine;
import com.sylaria.addons.sylaria.models.survey.UserInput;
import com.sylaria.base.addons.ir.IrAttachment;
import com.sylaria.base.addons.ir.feature.OFileManager;
import com.sylaria.base.addons.res.ResUsers;
import com.sylaria.core.orm.ODataRow;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.orm.fields.types.ODate;
import com.sylaria.core.orm.fields.types.OVarchar;
import com.sylaria.core.support.OUser;
import com.sylaria.core.utils.OdooRecordUtils;
import com.sylaria.core.utils.notification.ONotificationBuilder;

import java.util.List;

import odoo.helper.ORecordValues;

public class AssetInspection extends OModel {
    OColumn date_create = new OColumn("Inspection Date", ODate.class);
    OColumn assignment_line_id = new OColumn("Assignment", AssignmentLine.class, OColumn.RelationType.ManyToOne);
    OColumn asset_id = new OColumn("Asset", Asset.class, OColumn.RelationType.ManyToOne);
    OColumn user_id = new OColumn("Inspect by", ResUsers.class, OColumn.RelationType.ManyToOne);
    OColumn line_ids = new OColumn("Inspection Results", UserInput.class, OColumn.RelationType.OneToMany).setRelatedColumn("inspection_id");
    OColumn latitude = new OColumn("Latitude", OVarchar.class).setSize(128);
    OColumn longitude = new OColumn("Longitude", OVarchar.class).setSize(128);
    OColumn attachments = new OColumn("Attachments", IrAttachment.class, OColumn.RelationType.ManyToMany);
    /**
     * Created with a null user. Used to browse, create on server and update the attachment rows.
     */
    private IrAttachment irAttachment;
    /**
     * Used only to load preview bitmaps for notifications.
     */
    private OFileManager fileManager;
    public AssetInspection(Context context, OUser user) {
        super(context, "sylaria.asset_inspection", user);
        irAttachment = new IrAttachment(context, null);
        fileManager = new OFileManager(context);
    }

    @Override
    public void onSyncFinished() {
        // Unlike Asset, no model-name check guards this upload pass.
        new UploadAssetInspectionImage().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Re-sends an inspection's local row to the server, then rewrites its attachment links from
     * oldId to newId.
     */
    private class UpdateAssetInspection extends AsyncTask<Void, Void, Boolean>{
        private int inspectionId;
        private int oldId;
        private int newId;
        public UpdateAssetInspection(int inspectionId, int oldId, int newId) {
            this.inspectionId = inspectionId;
            this.oldId = oldId;
            this.newId = newId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ODataRow row = browse(inspectionId);

            ORecordValues dataToUpdateOnServer = OdooRecordUtils.createRecordValues(AssetInspection.this, row);
            // selectServerId maps the local inspection id to its server id. Any status of -1 or
            // below counts as failure.
            int status = getServerDataHelper().updateOnServer(dataToUpdateOnServer, selectServerId(inspectionId));

            return status > -1;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Only many-to-many columns that point to IrAttachment are rewritten. Example: with
            // oldId 7 and newId 42, an attachments link to 7 becomes a link to 42.
            List<OColumn> columns = getColumns();
            for(OColumn column: columns){
                if(column.getRelationType() == OColumn.RelationType.ManyToMany && column.getType() == IrAttachment.class){
                    updateManyToManyRecord(column.getName(), inspectionId, oldId, newId);
                }
            }
        }
    }

    /**
     * Uploads one attachment and drives its notification, from progress to completion.
     */
    private class UploadInspectionImageManager extends AsyncTask<ODataRow, Void, Boolean>{
        private ONotificationBuilder notificationBuilder;
        private ODataRow dataToUpload;
        private ODataRow uploadResult;
        private int inspectionId = -1;

        public UploadInspectionImageManager(ONotificationBuilder builder, int inspectionId) {
            this.notificationBuilder = builder;
            this.inspectionId = inspectionId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.notificationBuilder.allowVibrate(false);
            this.notificationBuilder.withRingTone(false);
            // Zero maximum with indeterminate true gives a spinning progress bar. Vibration and
            // sound are turned off for it.
            this.notificationBuilder.setProgress(0, 0, true);
            this.notificationBuilder.build().show();
        }

        @Override
        protected Boolean doInBackground(ODataRow... params) {
            this.dataToUpload = params[0];
            uploadResult = createDataOnServer(dataToUpload);
            return uploadResult != null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(result != null){
                // uploadResult is null when the local update after the server create failed. In
                // that case the notifications are cancelled and the inspection is left unchanged.
                if(uploadResult != null){

                    // The progress notification used the attachment's local _id. uploadResult was
                    // browsed by that same _id, so this cancels it and reuses the id for the
                    // completion notice.
                    ONotificationBuilder.cancelNotification(getContext(), uploadResult.getInt("_id"));

                    ONotificationBuilder buildNotification = new ONotificationBuilder(getContext(), uploadResult.getInt("_id"));
                    buildNotification.allowVibrate(true);
                    buildNotification.withRingTone(true);
                    buildNotification.setTitle(uploadResult.getString("name"));
                    buildNotification.setText("Upload Complete");
                    buildNotification.setBigText("Upload Complete");

                    String type = uploadResult.getString("file_type");

                    // A preview is added only for image file types that have a local file.
                    if(type.contains("image"))
                        if(!uploadResult.getString("file_uri").equals("false")){
                            Bitmap bmp = fileManager.getBitmapFromURI(Uri.parse(uploadResult.getString("file_uri")));
                            buildNotification.setBigPicture(bmp);
                        }
                    buildNotification.build().show();

                    // createDataOnServer put the server id into dataToUpload; until then the
                    // phone-only attachment carried its _id as id.
                    int oldId = dataToUpload.getInt("_id");
                    // Server id written into the row by createDataOnServer.
                    int newId = uploadResult.getInt("id");
                    // The inspection update is queued only after a successful upload.
                    UpdateAssetInspection assetInspectionUpdate = new UpdateAssetInspection(inspectionId, oldId, newId);
                    assetInspectionUpdate.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

                }else{
                    ONotificationBuilder.cancelNotification(getContext());
                }
            }
        }

        /**
         * Converts the attachment's local values to server form for this model, passing 0 as the
         * last argument, and creates it on the server. The returned id goes into the record's "id"
         * column, and the record is saved locally by _id. Returns the re-read row, or null if the
         * local update failed.
         */
        public ODataRow createDataOnServer(ODataRow record){
            ORecordValues valuesToUpload = IrAttachment.valuesToData(irAttachment, record.toValues(), getModelName(), 0);
            int id = irAttachment.getServerDataHelper().createOnServer(valuesToUpload);
            record.put("id", id);
            boolean updated = irAttachment.update(record.getInt("_id"), record.toValues());

            return updated ? irAttachment.browse(record.getInt("_id")) : null;
        }
    }

    /**
     * Scans inspections for attachments not yet on the server and queues an upload for each one.
     */
    class UploadAssetInspectionImage extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Reads the inspection rows. Their attachments are resolved through the many-to-many
            // link.
            List<ODataRow> list = select();
            for(ODataRow data: list){
                List<ODataRow> inspectionAttachments = data.getM2MRecord("attachments").browseEach();
                for(ODataRow attachment : inspectionAttachments){
                    // Local-only attachments still carry their local id as server id
                    if(attachment.getInt("id").equals(attachment.getInt("_id"))){
                        uploadInspectionAttachment(attachment.getInt("_id"), data.getInt("_id"));
                    }
                }
            }
            return null;
        }

        /**
         * Builds an ongoing notification keyed by the attachment's local _id, with a bitmap
         * preview for image files that have a local file. It then queues the upload manager, whose
         * onPreExecute shows the notification.
         */
        private void uploadInspectionAttachment(int attachment_id, int inspectionId){
            ODataRow irAttachmentRecord = irAttachment.browse(attachment_id);
            ONotificationBuilder buildNotification = new ONotificationBuilder(getContext(), irAttachmentRecord.getInt("_id"));
            buildNotification.setTitle("Uploading " + irAttachmentRecord.getString("name"));
            buildNotification.setText("Upload in progress");
            buildNotification.setOngoing(true);
            buildNotification.setAutoCancel(true);

            String type = irAttachmentRecord.getString("file_type");

            if(type.contains("image"))
                if(!irAttachmentRecord.getString("file_uri").equals("false")){
                    Bitmap bmp = fileManager.getBitmapFromURI(Uri.parse(irAttachmentRecord.getString("file_uri")));
                    buildNotification.setBigPicture(bmp);
                }

            UploadInspectionImageManager uploader = new UploadInspectionImageManager(buildNotification, inspectionId);
            uploader.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, irAttachmentRecord);
        }
    }
}
