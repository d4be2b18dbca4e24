/*
 * Records a move of one asset between two Locations on the server model sylaria.location_history.
 * It stores who moved and who received the asset, the dates, a process or confirmed state, and
 * source and destination coordinates held as text. source_name and dest_name are stored copies
 * computed by getSourceName and getDestinationName from location_source and location_destination.
 * The constructor also keeps the context and a Location model for the same user.
 */
package com.sylaria.addons.sylaria.models.location;

import android.content.Context;

import com.sylaria.App;
import com.sylaria.addons.sylaria.models.Utils;
import com.sylaria.addons.sylaria.models.asset.Asset;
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

public class LocationHistory extends OModel {

	public static final String AUTHORITY = App.APPLICATION_ID + ".core.provider.content.sync.sylaria_location_history";

	private Context context;
	private Location location;
	/**
	 * Despite its name, this column holds the move date, which defaults to the date on which this
	 * model object was constructed.
	 */
	OColumn name = new OColumn("Move Date",ODate.class).setDefaultValue(ODateUtils.getDate());
	OColumn date_received  = new OColumn("Received Date",ODate.class);
	/**
	 * New moves start in process, and confirmed is the only other state.
	 */
	OColumn state = new OColumn("State",OSelection.class)
					.addSelection("process","Process")
					.addSelection("confirmed","Confirmed")
					.setDefaultValue("process");
	OColumn user_id = new OColumn("Moved by", ResUsers.class, OColumn.RelationType.ManyToOne);
	OColumn user_receiver = new OColumn("Received by", ResUsers.class, OColumn.RelationType.ManyToOne);
	OColumn location_source  = new OColumn("Source Location",Location.class,OColumn.RelationType.ManyToOne);
	OColumn location_destination  = new OColumn("Destination Location",Location.class,OColumn.RelationType.ManyToOne);
	OColumn description = new OColumn("Description",OText.class);
	OColumn asset_id = new OColumn("Asset", Asset.class,OColumn.RelationType.ManyToOne);
	/**
	 * Coordinates are strings of up to 128 characters rather than numbers, so any arithmetic on
	 * them needs parsing first.
	 */
	OColumn source_latitude = new OColumn("Source Latitude", OVarchar.class).setSize(128);
	OColumn source_longitude = new OColumn("Source Longitude", OVarchar.class).setSize(128);
	OColumn dest_latitude = new OColumn("Destination Latitude", OVarchar.class).setSize(128);
	OColumn dest_longitude = new OColumn("Destination Longitude", OVarchar.class).setSize(128);

	@Odoo.Functional(store = true, method = "getSourceName", depends = { "location_source" } )
	OColumn source_name = new OColumn("Source",OVarchar.class).setLocalColumn();
	@Odoo.Functional(store = true, method = "getDestinationName", depends = { "location_destination" } )
	OColumn dest_name = new OColumn("Destination",OVarchar.class).setLocalColumn();


	public LocationHistory(Context context, OUser user) {
		super(context, "sylaria.location_history", user);
		this.context = context;
		this.location = new Location(context, user);
	}

	/**
	 * Each getter passes its relation column's name to Utils.getRelationNameValue, and these names
	 * must match the depends entries in the Functional annotations above.
	 */
	public String getSourceName(OValues values) {
		return Utils.getRelationNameValue(values, "location_source");
	}

	public String getDestinationName(OValues values) {
		return Utils.getRelationNameValue(values, "location_destination");
	}
}
