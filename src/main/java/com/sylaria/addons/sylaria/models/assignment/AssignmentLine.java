/*
 * Models one asset entry within an assignment on the server model sylaria.assignment_line. It
 * points back to its Assignment through assign_id and carries its own state, dates, submitter and
 * notes. It also owns the AssetInspection results whose assignment_line_id refers to it.
 * asset_name is a stored copy produced by getAssetName from id_asset.
 */
package com.sylaria.addons.sylaria.models.assignment;

import android.content.Context;

import com.sylaria.App;
import com.sylaria.addons.sylaria.models.Utils;
import com.sylaria.addons.sylaria.models.asset.Asset;
import com.sylaria.addons.sylaria.models.asset.AssetInspection;
import com.sylaria.base.addons.res.ResUsers;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.OValues;
import com.sylaria.core.orm.annotation.Odoo;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.orm.fields.types.ODate;
import com.sylaria.core.orm.fields.types.OSelection;
import com.sylaria.core.orm.fields.types.OText;
import com.sylaria.core.orm.fields.types.OVarchar;
import com.sylaria.core.support.OUser;
import com.sylaria.core.utils.ODateUtils;

public class AssignmentLine extends OModel {

	public static final String AUTHORITY = App.APPLICATION_ID + ".core.provider.content.sync.sylaria_assignment_line";

	
	OColumn id_asset = new OColumn("Asset ID",Asset.class, OColumn.RelationType.ManyToOne);
	@Odoo.Functional(store = true, method = "getAssetName", depends = { "id_asset" } )
	OColumn asset_name = new OColumn("Asset Name",OVarchar.class).setSize(128).setLocalColumn();
	OColumn assign_id = new OColumn("Assignment ID",Assignment.class, OColumn.RelationType.ManyToOne);
	/**
	 * Line states differ from Assignment.state: a line has submitted where the parent has
	 * progress, so values cannot be copied between the two without mapping.
	 */
	OColumn state = new OColumn("Assignment State",OSelection.class)
					.addSelection("draft", "Draft")
					.addSelection("assigned", "Assigned")
					.addSelection("submitted", "Submitted")
					.addSelection("approved", "Approved")
					.addSelection("closed", "Closed")
					.setDefaultValue("draft");
	/**
	 * ODateUtils.getDate() runs whenever this field initializer runs, which is each time an
	 * AssignmentLine model object is built. The default is therefore the date of model
	 * construction, not of the record's creation.
	 */
	OColumn submit_date  = new OColumn("Submit Date", ODate.class).setDefaultValue(ODateUtils.getDate());
	OColumn due_date = new OColumn("Due Date",ODate.class);
	OColumn user_id = new OColumn("Submitted by", ResUsers.class, OColumn.RelationType.ManyToOne);
	OColumn description = new OColumn("Description/Notes",OText.class);
	OColumn inspection_ids = new OColumn("Inspection Result", AssetInspection.class, OColumn.RelationType.OneToMany)
			.setRelatedColumn("assignment_line_id");


	public AssignmentLine(Context context, OUser user) {
		super(context, "sylaria.assignment_line", user);
	}


	public String getAssetName(OValues values) {
		return Utils.getRelationNameValue(values, "id_asset");
	}

}
