/*
 * params[0] is the attachment row, and the owning asset's local _id comes from the constructor.
 * The background step creates the attachment on the server and writes the returned server id into
 * the local row; the main-thread step replaces the in-progress notification with a completion one
 * and starts UpdateAsset. UpdateAsset pushes the asset to the server and then replaces the old
 * attachment id with the new one in its "attachments" relation. A registered TaskResultReceiver
 * gets the upload result at the end of onPostExecute, without waiting for UpdateAsset to finish.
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
import com.sylaria.core.utils.OdooRecordUtils;
import com.sylaria.core.utils.notification.ONotificationBuilder;

import odoo.helper.ORecordValues;

/**
 * Uploads a local attachment to the server, shows upload notifications and
 * then updates the asset's attachment relation with the new server id.
 */
public class UploadAssetManager extends AsyncTask<ODataRow, Integer, Boolean> {
	private TaskResultReceiver mReceiver;
	private IrAttachment irAttachment;
	private OFileManager fileManager;
	private Asset asset;
	/**
	 * Local _id of the asset; -1 until the constructor sets it.
	 */
	private int assetId = -1;
	private ONotificationBuilder notificationBuilder;
	private ODataRow dataToUpload;
	private ODataRow uploadResult;
	private Context mContext;


	public UploadAssetManager(Context context, ONotificationBuilder builder, int assetId) {
		this.notificationBuilder = builder;
		this.assetId = assetId;
		this.mContext = context;
		this.fileManager = new OFileManager(context);
		this.irAttachment = new IrAttachment(context, null);
		this.asset = new Asset(context, null);
	}

	
	/**
	 * Optional; while it is null, onPostExecute skips the callback.
	 */
	public void setUploadReceiver(TaskResultReceiver receiver) {
		this.mReceiver = receiver;
	}
	
	private interface TaskResultReceiver {
		public void onTaskFinished(Boolean result);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		notificationBuilder.allowVibrate(false);
		notificationBuilder.withRingTone(false);
		// Indeterminate progress, because the upload reports no byte counts.
		notificationBuilder.setProgress(0, 0, true);
		notificationBuilder.build().show();
	}

	@Override
	protected Boolean doInBackground(ODataRow... params) {
		// Only the first row is uploaded; any further rows are ignored.
		dataToUpload = params[0];
		uploadResult = createDataOnServer(dataToUpload);
		return uploadResult != null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result != null) {
			if (uploadResult != null) {
				// Cancels the in-progress notification keyed by the attachment's local _id and
				// posts the completion notice under that same id.
				ONotificationBuilder.cancelNotification(mContext, uploadResult.getInt("_id"));
				ONotificationBuilder builder = new ONotificationBuilder(mContext, uploadResult.getInt("_id"));
				builder.allowVibrate(true);
				builder.withRingTone(true);
				builder.setTitle(uploadResult.getString("name"));
				builder.setText("Upload Complete");
				builder.setBigText("Upload Complete");
				// Any file_type containing "image" loads a preview here, without checking file_uri
				// first.
				if (uploadResult.getString("file_type").contains("image")){
					Bitmap bmp = fileManager.getBitmapFromURI(Uri.parse(uploadResult.getString("file_uri")));
					builder.setBigPicture(bmp);
				}
				builder.build().show();
				// createDataOnServer put the server id into dataToUpload; until then the
				// phone-only attachment carried its _id as id.
				int oldId = dataToUpload.getInt("_id");
				int newId = uploadResult.getInt("id");
				// No id check comes before the relink; e.g. oldId 7 and newId 120 replace 7 with
				// 120 in the asset's attachments.
				UpdateAsset assetUpdate = new UpdateAsset(assetId, oldId, newId );
				assetUpdate.execute();
			} else {
				ONotificationBuilder.cancelNotification(mContext);
			}
		}

		// Called on both success and failure, while any UpdateAsset has only been started.
		if (mReceiver != null) {
			mReceiver.onTaskFinished(result);
		}
	}

	public ODataRow createDataOnServer(ODataRow data) {
		ORecordValues valuesToUpload = IrAttachment.valuesToData(irAttachment, data.toValues(), asset.getModelName(), 0);
		// The server create result is stored in "id" and the local row is rewritten under the same
		// _id; a failed local write returns null, which makes onPostExecute cancel the
		// notification.
		data.put("id", irAttachment.getServerDataHelper().createOnServer(valuesToUpload));
		boolean updated = irAttachment.update(data.getInt("_id"), data.toValues());
		return updated ? irAttachment.browse(data.getInt("_id")) : null;
	}

	class UpdateAsset extends AsyncTask<Void, Void, Boolean> {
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
			ODataRow dataRow = asset.browse(this.assetRowId);
			ORecordValues dataToUpdateOnServer = OdooRecordUtils.createRecordValues(asset, dataRow);
			// A server update result above -1 counts as success.
			return asset.getServerDataHelper().updateOnServer(dataToUpdateOnServer, asset.selectServerId(this.assetRowId)) > -1;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs whatever the update result, always on the "attachments" column.
			asset.updateManyToManyRecord("attachments", assetRowId, oldId, newId);
		}
	}

}
