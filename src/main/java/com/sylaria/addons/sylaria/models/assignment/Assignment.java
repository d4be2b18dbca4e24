/*
 * Describes a work order on the server model sylaria.assignment. It holds selection-valued type,
 * state and grouping mode, links to an asset, category, location, team, survey and originating
 * work request, and a one-to-many list of AssignmentLine rows. Two stored local columns,
 * category_name and location_name, are filled by categoryName and locationName from their
 * ManyToOne relations.
 */
package com.sylaria.addons.sylaria.models.assignment;

import android.content.Context;

import com.sylaria.App;
import com.sylaria.addons.sylaria.models.Utils;
import com.sylaria.addons.sylaria.models.asset.Asset;
import com.sylaria.addons.sylaria.models.asset.AssetCategory;
import com.sylaria.addons.sylaria.models.location.Location;
import com.sylaria.addons.sylaria.models.survey.Survey;
import com.sylaria.base.addons.res.ResGroups;
import com.sylaria.base.addons.res.ResUsers;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.OValues;
import com.sylaria.core.orm.annotation.Odoo;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.orm.fields.types.ODateTime;
import com.sylaria.core.orm.fields.types.OSelection;
import com.sylaria.core.orm.fields.types.OText;
import com.sylaria.core.orm.fields.types.OVarchar;
import com.sylaria.core.support.OUser;

public class Assignment extends OModel {

	/**
	 * Content-provider authority used for syncing this model, built by appending the sync provider
	 * path to App.APPLICATION_ID.
	 */
	public static final String AUTHORITY = App.APPLICATION_ID + ".core.provider.content.sync.sylaria_assignment";

	OColumn name = new OColumn("Assignment No.",OVarchar.class).setSize(36);
	/**
	 * Selection keys such as continue or single are the values stored and synced, and the second
	 * argument is only the label. New records start as single.
	 */
	OColumn assign_type = new OColumn("W/O Type",OSelection.class)
			.addSelection("continue","Continuous")
			.addSelection("single","Single Assignment")
			.addSelection("undefined","Undefined Asset")
			.setDefaultValue("single");
	OColumn state = new OColumn("State",OSelection.class)
			.addSelection("draft", "Draft")
			.addSelection("assigned", "Assigned")
			.addSelection("progress", "On Progress")
			.addSelection("approved", "Approved")
			.addSelection("closed", "Closed")
			.setDefaultValue("draft");
	/**
	 * This is the inverse of AssignmentLine.assign_id: the lines whose assign_id points at this
	 * record make up this list, so the related column name must match that field.
	 */
	OColumn line_ids = new OColumn("Assets", AssignmentLine.class, OColumn.RelationType.OneToMany).setRelatedColumn("assign_id");
	OColumn description = new OColumn("Assets", OText.class);
	OColumn assign_group = new OColumn("Asset Grouping", OSelection.class)
			.addSelection("manual", "Add Manually")
			.addSelection("location","By Location")
			.addSelection("category","By Asset Category")
			.addSelection("locat","Location & Category")
			.addSelection("asset","Asset Parents")
			.addSelection("group_team","Inspection Team")
			.setDefaultValue("manual");
	OColumn user_id = new OColumn("Created by", ResUsers.class, OColumn.RelationType.ManyToOne);
	OColumn asset_parent = new OColumn("Pick Asset", Asset.class, OColumn.RelationType.ManyToOne);
	OColumn assign_date  = new OColumn("Due Date", ODateTime.class);
	OColumn groups_id = new OColumn("Inspection Team",ResGroups.class, OColumn.RelationType.ManyToOne);
	OColumn category_id = new OColumn("W/O Category",AssetCategory.class, OColumn.RelationType.ManyToOne);
	OColumn location_id = new OColumn("Location",Location.class, OColumn.RelationType.ManyToOne);
	OColumn survey_type = new OColumn("Survey Type",OSelection.class)
			.addSelection("inspection", "Inspection")
			.addSelection("maintenance", "Maintenance");

	/**
	 * Matched from the other side by AssignmentRequest.assignment_ids, which lists the assignments
	 * whose work_request_id is that request.
	 */
	OColumn work_request_id = new OColumn("Work Request No.", AssignmentRequest.class,  OColumn.RelationType.ManyToOne);
	OColumn survey_id = new OColumn("Inspection Set", Survey.class,  OColumn.RelationType.ManyToOne);

	/**
	 * The depends entry is what ties this column to category_id, so renaming either relation
	 * column requires updating the annotation as well.
	 */
	@Odoo.Functional(store = true, method = "categoryName", depends = { "category_id" } )
	OColumn category_name = new OColumn("Asset Category",OVarchar.class).setSize(128).setLocalColumn();
	@Odoo.Functional(store = true, method = "locationName", depends = { "location_id" } )
	OColumn location_name = new OColumn("Location Name",OVarchar.class).setSize(128).setLocalColumn();


	public Assignment(Context context, OUser user) {
		// "sylaria.assignment" is the server model name; column field names must match its fields.
		super(context, "sylaria.assignment", user);
	}

	/**
	 * Both helpers pass the relation column's name to Utils.getRelationNameValue and return its
	 * result unchanged, so an empty relation yields whatever that helper returns.
	 */
	public String categoryName(OValues values) {
		return Utils.getRelationNameValue(values, "category_id");
	}
	public String locationName(OValues values) {
		return Utils.getRelationNameValue(values, "location_id");
	}
}
