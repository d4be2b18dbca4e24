/*
 * Models a place on the server model sylaria.location, with a name, an optional partner, a draft,
 * active or inactive state, and a description. location_id points to another Location, so
 * locations form a parent chain, and a record with no parent sits at the top.
 */
package com.sylaria.addons.sylaria.models.location;

import android.content.Context;

import com.sylaria.App;
import com.sylaria.base.addons.res.ResPartner;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.orm.fields.types.OSelection;
import com.sylaria.core.orm.fields.types.OText;
import com.sylaria.core.orm.fields.types.OVarchar;
import com.sylaria.core.support.OUser;

public class Location extends OModel {

	public static final String AUTHORITY = App.APPLICATION_ID + ".core.provider.content.sync.sylaria_location";

	OColumn name = new OColumn("Name",OVarchar.class).setSize(64);
	OColumn partner_id = new OColumn("Name", ResPartner.class, OColumn.RelationType.ManyToOne);
	OColumn state = new OColumn("State",OSelection.class)
			.addSelection("draft", "Draft")
			.addSelection("active", "Active")
			.addSelection("inactive", "Inactive")
			.setDefaultValue("draft");
	/**
	 * This is a self-reference: walking up from a location ends only at a record whose location_id
	 * is empty.
	 */
	OColumn location_id = new OColumn("Parent location", Location.class, OColumn.RelationType.ManyToOne);
	OColumn description = new OColumn("Description", OText.class);

	public Location(Context context, OUser user) {
		super(context, "sylaria.location", user);
	}
}
