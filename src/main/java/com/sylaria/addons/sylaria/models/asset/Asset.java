/*
 * Holds the local "sylaria.asset" model: its columns, a static converter from local values to
 * server record values, and getters that fill the local-only name columns from related records.
 * Before a sync, an attachment upload task is queued. After a sync, a background task walks the
 * asset rows and picks the last attachment of each. If that attachment is an image with no local
 * file, it is downloaded, and its file_uri is written into thumb_img. A completion notification is
 * then shown. Thumbnail writes go through rawUpdate on the asset's local _id.
 */
package com.sylaria.addons.sylaria.models.asset;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.sylaria.App;
import com.sylaria.OdooActivity;
import com.sylaria.addons.sylaria.controllers.asset.workers.UploadAssetAttachmentTask;
import com.sylaria.addons.sylaria.models.Utils;
import com.sylaria.addons.sylaria.models.location.Location;
import com.sylaria.addons.sylaria.models.location.LocationHistory;
import com.sylaria.addons.sylaria.models.survey.Survey;
import com.sylaria.addons.sylaria.utils.file.DownloadListener;
import com.sylaria.addons.sylaria.utils.file.DownloadManager;
import com.sylaria.base.addons.ir.IrAttachment;
import com.sylaria.base.addons.res.ResCompany;
import com.sylaria.base.addons.res.ResPartner;
import com.sylaria.base.addons.res.ResUsers;
import com.sylaria.core.orm.ODataRow;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.OValues;
import com.sylaria.core.orm.annotation.Odoo;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.orm.fields.types.OBoolean;
import com.sylaria.core.orm.fields.types.ODate;
import com.sylaria.core.orm.fields.types.OSelection;
import com.sylaria.core.orm.fields.types.OText;
import com.sylaria.core.orm.fields.types.OVarchar;
import com.sylaria.core.support.OUser;
import com.sylaria.core.utils.ODateUtils;
import com.sylaria.core.utils.notification.ONotificationBuilder;

import java.util.ArrayList;
import java.util.List;

import odoo.helper.ORecordValues;

/**
 * Local model for "sylaria.asset"; its sync hooks upload pending attachments before a sync and
 * fetch thumbnails after it.
 */
public class Asset extends OModel {
    /**
     * Content-provider authority string, formed from the application id plus a suffix for this
     * model.
     */
    public static final String AUTHORITY = App.APPLICATION_ID + ".core.provider.content.sync.sylaria_asset";

    /**
     * Required, at most 64 characters, and usable as a filter column.
     */
    OColumn name = new OColumn("Asset Name", OVarchar.class).setSize(64).setRequired().setIsFilterColumn();
    OColumn company_id = new OColumn("Company Asset", ResCompany.class, OColumn.RelationType.ManyToOne);
    OColumn active = new OColumn("Active", OBoolean.class).setDefaultValue(true);
    OColumn code_reference = new OColumn("Asset Code/Ref", OVarchar.class).setSize(64).setIsFilterColumn();
    OColumn barcode = new OColumn("Barcode", OVarchar.class).setSize(128);
    /**
     * The default is computed once, when this Asset object is built. A record inserted later
     * through the same instance still gets the date from construction time.
     */
    OColumn date_creation = new OColumn("Date Creation", ODate.class).setDefaultValue(ODateUtils.getUTCDate());
    /**
     * Selection with three values. New assets start as "draft".
     */
    OColumn state = new OColumn("Barcode", OSelection.class)
            .addSelection("draft", "Draft")
            .addSelection("active", "Active")
            .addSelection("inactive", "Inactive")
            .setDefaultValue("draft");
    OColumn partner_id = new OColumn("Partner/Vendor", ResPartner.class, OColumn.RelationType.ManyToOne);
    OColumn category_id = new OColumn("Category", AssetCategory.class, OColumn.RelationType.ManyToOne).setIsFilterColumn();
    OColumn latitude = new OColumn("Latitude", OVarchar.class).setSize(128);
    OColumn longitude = new OColumn("Longitude", OVarchar.class).setSize(128);
    OColumn location_id = new OColumn("Location", Location.class, OColumn.RelationType.ManyToOne).setIsFilterColumn();
    OColumn address = new OColumn("Address", OText.class).setIsFilterColumn();
    OColumn description = new OColumn("Description", OText.class);
    /**
     * One-to-many link joined through the asset_id column of AttributeValue.
     */
    OColumn attribute_ids = new OColumn("Attributes", AttributeValue.class, OColumn.RelationType.OneToMany).setRelatedColumn("asset_id");
    /**
     * Self-reference, so assets can form a parent and child tree.
     */
    OColumn asset_id = new OColumn("Parent Asset", Asset.class, OColumn.RelationType.ManyToOne);
    OColumn survey_id = new OColumn("Inspection Set", Survey.class, OColumn.RelationType.ManyToOne);
    OColumn attachments = new OColumn("Attachments", IrAttachment.class, OColumn.RelationType.ManyToMany);
    /**
     * Local-only column. Per the annotation, the value is computed by companyName from company_id
     * and stored (store = true). The other functional name columns below follow the same pattern
     * with their own depends column.
     */
    @Odoo.Functional(depends = "company_id", method = "companyName", store = true)
    OColumn company_name = new OColumn("Company Name", OVarchar.class).setLocalColumn();
    @Odoo.Functional(depends = "category_id", method = "categoryName", store = true)
    OColumn category_name = new OColumn("Category Name", OVarchar.class).setLocalColumn();
    @Odoo.Functional(depends = "location_id", method = "locationName", store = true)
    OColumn location_name = new OColumn("Location Name", OVarchar.class).setLocalColumn();
    @Odoo.Functional(depends = "survey_id", method = "surveyName", store = true)
    OColumn survey_name = new OColumn("Survey Name", OVarchar.class).setLocalColumn();
    /**
     * Computed by hasAttachment, so it is true only when the attachments value is a non-empty
     * list.
     */
    @Odoo.Functional(depends = "attachments", method = "hasAttachment", store = true)
    OColumn has_thumbnail = new OColumn("Has Thumbnail", OBoolean.class).setLocalColumn().setDefaultValue(false);
    /**
     * Holds the file_uri of an image attachment. It starts as false, and updateThumbImage writes
     * it only while it still reads "false", so the first written path stays.
     */
    OColumn thumb_img = new OColumn("Asset thumbnail", OText.class).setLocalColumn().setDefaultValue(false);
    @Odoo.Functional(depends = "partner_id", method = "partnerName", store = true)
    OColumn partner_name = new OColumn("Partner/Vendor", OVarchar.class).setLocalColumn().setDefaultValue(false);

    OColumn complete_name = new OColumn("Asset Name", OVarchar.class).setSize(256);
    OColumn user_id = new OColumn("Creator", ResUsers.class, OColumn.RelationType.ManyToOne);
    OColumn history_ids = new OColumn("Location History", LocationHistory.class, OColumn.RelationType.OneToMany);
    OColumn inspection_ids = new OColumn("Inspection History", AssetInspection.class, OColumn.RelationType.OneToMany).setRelatedColumn("asset_id");
    OColumn isTempData = new OColumn("Is Temp Data", OBoolean.class).setDefaultValue(false).setLocalColumn();
    /**
     * Kept for the notification builder and the result intent in onSyncFinished.
     */
    private Context mContext;

    public Asset(Context context, OUser user) {
        super(context, "sylaria.asset", user);
        mContext = context;
    }

    /**
     * Builds server-side values. Plain fields are copied as strings. Each many-to-one (company,
     * partner, category, location, user) is included only when its local value is above 0 and the
     * local row exists. The key is then set to that row's "id" value, not the local value.
     * Example: company_id 3 browses ResCompany row 3; if that row has id 17, the result holds
     * company_id 17. A value of 0 or a missing row leaves the key out.
     */
    public static ORecordValues toRecordValues(OValues values, Context context) {
        ORecordValues recordValues = new ORecordValues();
        recordValues.put("name", values.getString("name"));
        if (values.getInt("company_id") > 0) {
            // The related models are created with a null user, only to read local rows.
            ODataRow row = browse(values.getInt("company_id"), new ResCompany(context, null));
            if (row != null) recordValues.put("company_id", row.getInt("id"));
        }
        recordValues.put("code_reference", values.getString("code_reference"));
        recordValues.put("barcode", values.getString("barcode"));
        recordValues.put("date_creation", values.getString("date_creation"));
        recordValues.put("state", values.getString("state"));
        if (values.getInt("partner_id") > 0) {
            ResPartner resPartner = new ResPartner(context, null);
            ODataRow row = browse(values.getInt("partner_id"), resPartner);
            if (row != null) recordValues.put("partner_id", row.getInt("id"));
        }
        if (values.getInt("category_id") > 0) {
            AssetCategory assetCategory = new AssetCategory(context, null);
            ODataRow row = browse(values.getInt("category_id"), assetCategory);
            if (row != null) recordValues.put("category_id", row.getInt("id"));
        }
        recordValues.put("latitude", values.getString("latitude"));
        recordValues.put("longitude", values.getString("longitude"));
        if (values.getInt("location_id") > 0) {
            Location location = new Location(context, null);
            ODataRow row = browse(values.getInt("location_id"), location);
            if (row != null) recordValues.put("location_id", row.getInt("id"));
        }
        if (values.getInt("user_id") > 0) {
            ODataRow row = browse(values.getInt("user_id"), new ResUsers(context, null));
            if (row != null) recordValues.put("user_id", row.getInt("id"));
        }
        return recordValues;
    }

    /**
     * All five name getters delegate to Utils.getRelationNameValue. It returns the second element
     * of the relation list, which is the display part of an [id, name] pair. When the column reads
     * "false", it returns the text "false". If anything throws, it returns an empty string.
     */
    public String companyName(OValues value) {
        return Utils.getRelationNameValue(value, "company_id");
    }

    public String categoryName(OValues value) {
        return Utils.getRelationNameValue(value, "category_id");
    }

    public String locationName(OValues value) {
        return Utils.getRelationNameValue(value, "location_id");
    }

    public String surveyName(OValues value) {
        return Utils.getRelationNameValue(value, "survey_id");
    }

    public String partnerName(OValues value) {
        return Utils.getRelationNameValue(value, "partner_id");
    }

    /**
     * Any exception, such as a missing value, is printed and yields false, the same as an empty
     * list.
     */
    public boolean hasAttachment(OValues value) {
        try {
            ArrayList<Integer> attachment_ids = (ArrayList) value.get("attachments");
            if (attachment_ids.size() > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * These four overrides turn on server create, update and delete, and local delete, for this
     * model.
     */
    @Override
    public boolean allowCreateRecordOnServer() {
        return true;
    }

    @Override
    public boolean allowUpdateRecordOnServer() {
        return true;
    }

    @Override
    public boolean allowDeleteRecordOnServer() {
        return true;
    }

    @Override
    public boolean allowDeleteRecordInLocal() {
        return true;
    }

    /**
     * Both date checks are enabled. Their effect lives in the OModel base class.
     */
    @Override
    public boolean checkForWriteDate() {
        return true;
    }

    @Override
    public boolean checkForCreateDate() {
        return true;
    }

    /**
     * The model-name check limits the upload to "sylaria.asset". The serial executor runs the task
     * after earlier tasks queued on it.
     */
    @Override
    public void onSyncStarted() {
        if(getModelName().equals("sylaria.asset")){
            //call upload task
            UploadAssetAttachmentTask uploadUtility = new UploadAssetAttachmentTask(getContext());
            uploadUtility.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    @Override
    public void onSyncFinished()
    {
        // Same model-name guard as onSyncStarted, so both the thumbnail task and the notification
        // are limited to "sylaria.asset".
        if(getModelName().equals("sylaria.asset")){
            /** download asset thumbnail **/
            new DownloadThumb().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

            // The notification is built and shown right after the thumbnail task is queued. It
            // does not wait for thumbnails, because executeOnExecutor returns at once.
            ONotificationBuilder builder = new ONotificationBuilder(mContext, 99);
            builder.allowVibrate(true);
            builder.withRingTone(true);
            builder.setTitle("SYLARIA");
            Intent resultIntent = new Intent(mContext, OdooActivity.class);
            builder.setResultIntent(resultIntent);
            builder.setBigText("Asset Synchronization");
            builder.setText("Asset synchronization process completed, thank you for waiting.");
            builder.show();
        }
    }

    /**
     * Runs the thumbnail pass off the main thread. Its result is always null, so onPostExecute
     * receives null.
     */
    class DownloadThumb extends AsyncTask<Void, Void, List<ODataRow>> {
        @Override
        protected List<ODataRow> doInBackground(Void... params) {
            downloadThumb();
            return null;
        }

        private void downloadThumb(){
            // Reads the asset rows ordered by write_date, oldest first.
            List<ODataRow> assets = select(null, null, null, "write_date asc");
            for(ODataRow as: assets){
                // Attachments are resolved through the many-to-many link. Only the last one in the
                // list is taken as the thumbnail candidate.
                List<ODataRow> attachments = as.getM2MRecord("attachments").browseEach();
                if(attachments.size() > 0){
                    ODataRow attachment = attachments.get(attachments.size()-1);
                    // The image test passes if either file_type or mimetype contains "image", for
                    // example "image/png".
                    if(attachment.getString("file_type").contains("image") || attachment.getString("mimetype").contains("image")){
                        // A file_uri of "false" means no local file yet. A DownloadManager keyed
                        // by the attachment's local _id is queued, and its listener writes
                        // thumb_img when a row comes back.
                        if(attachment.getString("file_uri").equals("false")){
                            DownloadManager downloadManager = new DownloadManager(getContext(), attachment.getInt("_id"), false);
                            downloadManager.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, attachment);
                            downloadManager.setDownloadListener(new DownloadListener(){
                                @Override
                                public void onDownloadFinished(ODataRow result) {
                                    if(result != null){
                                        updateThumbImage(result, as);
                                    }

                                }
                            });
                        }
                    }
                    // For an attachment already on disk, this writes thumb_img at once. For one
                    // still downloading, updateThumbImage changes nothing, because the row read
                    // here still has file_uri "false".
                    updateThumbImage(attachment, as);
                }
            }
        }
        @Override
        protected void onPostExecute(List<ODataRow> oDataRows) {
            super.onPostExecute(oDataRows);
        }
    }
    /**
     * Three guards must all pass: the attachment has a local file, the asset row passed in still
     * has thumb_img "false", and the file is an image. Only then is file_uri written into
     * thumb_img through rawUpdate on the asset's _id. The thumb_img test uses the asset row as
     * read by the caller, not a fresh read.
     */
    private void updateThumbImage(ODataRow result, ODataRow asset){
        if(!result.getString("file_uri").equals("false")){
            if(asset.getString("thumb_img").equals("false")){
                if(result.getString("file_type").contains("image") || result.getString("mimetype").contains("image")){
                    ContentValues updateValue = new ContentValues();
                    updateValue.put("thumb_img", result.getString("file_uri"));
                    rawUpdate(getTableName(), updateValue, asset.getInt("_id"));
                }

            }
        }
    }

    /**
     * doInBackground does nothing. onPostExecute builds and shows the given builder on the main
     * thread.
     */
    class Notification extends AsyncTask<Void, Void, Void> {
        private ONotificationBuilder builder;
        public Notification(ONotificationBuilder builder) {
            this.builder = builder;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            builder.build().show();
        }
    }
}
