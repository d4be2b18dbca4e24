/*
 * Models a reported work request on the server model sylaria.assignment_request for one required
 * asset. It holds a reporter, date, location, coordinates kept as text, a priority and
 * many-to-many attachments, and assignment_ids lists the Assignment records whose work_request_id
 * points here. When a sync of this model starts, onSyncStarted launches an attachment upload task
 * in the background and returns without waiting for it.
 */
package com.sylaria.addons.sylaria.models.assignment;

import android.content.Context;
import android.os.AsyncTask;

import com.sylaria.App;
import com.sylaria.addons.sylaria.models.asset.Asset;
import com.sylaria.addons.sylaria.models.location.Location;
import com.sylaria.addons.sylaria.support.base.workers.UploadAttachmentTaskBase;
import com.sylaria.base.addons.ir.IrAttachment;
import com.sylaria.base.addons.res.ResUsers;
import com.sylaria.core.orm.ODataRow;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.orm.fields.types.ODateTime;
import com.sylaria.core.orm.fields.types.OSelection;
import com.sylaria.core.orm.fields.types.OText;
import com.sylaria.core.orm.fields.types.OVarchar;
import com.sylaria.core.support.OUser;
import com.sylaria.core.utils.ODateUtils;

public class AssignmentRequest extends OModel {

	public static final String AUTHORITY = App.APPLICATION_ID + ".core.provider.content.sync.sylaria_assignment_request";

	OColumn name = new OColumn("Name",OVarchar.class).setSize(36).setRequired();
	OColumn id_asset = new OColumn("Asset", Asset.class, OColumn.RelationType.ManyToOne).setRequired();
	OColumn user_id = new OColumn("Reported by", ResUsers.class, OColumn.RelationType.ManyToOne);
	/**
	 * The default date is computed once per model object, when this initializer runs, not per
	 * record.
	 */
	OColumn report_date  = new OColumn("Report Date", ODateTime.class).setDefaultValue(ODateUtils.getDate());
	OColumn location_id = new OColumn("Location", Location.class, OColumn.RelationType.ManyToOne);
	OColumn latitude = new OColumn("Latitude", OVarchar.class).setSize(128);
	OColumn longitude = new OColumn("Longitude", OVarchar.class).setSize(128);
	OColumn attachments = new OColumn("Attachments", IrAttachment.class, OColumn.RelationType.ManyToMany);
	OColumn priority = new OColumn("Priority",OSelection.class)
			.addSelection("low", "Low")
			.addSelection("normal", "Normal")
			.addSelection("high", "High")
			.setDefaultValue("low");
	OColumn description = new OColumn("Description/Notes",OText.class);
	OColumn assignment_ids = new OColumn("Assignments", Assignment.class, OColumn.RelationType.OneToMany).setRelatedColumn("work_request_id");

	public AssignmentRequest(Context context, OUser user) {
		super(context, "sylaria.assignment_request", user);
	}

	@Override
	public void onSyncStarted() {
		// Passing this hands the task base class the model whose sync has just started.
		UploadAttachment attachmentTask = new UploadAttachment(getContext(), this);
		// SERIAL_EXECUTOR queues this task behind other AsyncTasks on that executor, so uploads
		// from repeated syncs run one after another. The only argument is an empty ODataRow array,
		// so the rows to upload are not supplied here.
		attachmentTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new ODataRow[0]);
	}


	/**
	 * Adds no behaviour to UploadAttachmentTaskBase; it is a concrete subclass declared inside
	 * this model.
	 */
	class UploadAttachment extends UploadAttachmentTaskBase {
		public UploadAttachment(Context context, OModel model) {
			super(context, model);
		}
	}
}
