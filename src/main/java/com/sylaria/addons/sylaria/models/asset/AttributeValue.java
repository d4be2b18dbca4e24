/*
 * Declares the local model for server records of sylaria.attribute_value, each tying an asset to
 * one AssetAttributes entry with a text value and a description. The name column is stored but
 * derived: its Functional annotation names attributeName as the method and id_attribute as the
 * dependency.
 */
package com.sylaria.addons.sylaria.models.asset;

import android.content.Context;

import com.sylaria.App;
import com.sylaria.addons.sylaria.models.Utils;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.OValues;
import com.sylaria.core.orm.annotation.Odoo;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.orm.fields.types.OText;
import com.sylaria.core.orm.fields.types.OVarchar;
import com.sylaria.core.support.OUser;

public class AttributeValue extends OModel {

	public static final String AUTHORITY = App.APPLICATION_ID + ".core.provider.content.sync.sylaria_attribute_value";
	OColumn id_attribute = new OColumn("Attribute",AssetAttributes.class,OColumn.RelationType.ManyToOne);
	OColumn value=new OColumn("Value",OVarchar.class);
	OColumn asset_id = new OColumn("Asset", Asset.class,OColumn.RelationType.ManyToOne);
	OColumn description = new OColumn("Description", OText.class);
	@Odoo.Functional(store = true, method = "attributeName", depends = { "id_attribute" } )
	OColumn name = new OColumn("Name", OVarchar.class).setLocalColumn();

	public AttributeValue(Context context, OUser user) {
		super(context, "sylaria.attribute_value", user);
	}

	/**
	 * Passes the relation column's name to Utils.getRelationNameValue and returns that result
	 * unchanged.
	 */
	public String attributeName(OValues values) {
		return Utils.getRelationNameValue(values, "id_attribute");
	}
}
