/*
 * Declares a plain model with a name, a three-value selection and a free-text description. It adds
 * nothing beyond the OModel constructor call with its model name.
 */
package com.sylaria.addons.sylaria.models.asset;

import android.content.Context;

import com.sylaria.App;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.orm.fields.types.OSelection;
import com.sylaria.core.orm.fields.types.OText;
import com.sylaria.core.orm.fields.types.OVarchar;
import com.sylaria.core.support.OUser;

/**
 * Local model for "sylaria.asset_attributes". New records default to state "active", while an Asset
 * defaults to "draft".
 */
public class AssetAttributes extends OModel {
    /**
     * Content-provider authority string, formed from the application id plus a suffix for this
     * model.
     */
    public static final String AUTHORITY = App.APPLICATION_ID + ".core.provider.content.sync.sylaria_asset_attributes";
    /**
     * Free-text name column for each attribute row.
     */
    OColumn name = new OColumn("Category Name", OVarchar.class);
    OColumn state = new OColumn("State", OSelection.class)
            .addSelection("draft", "Draft")
            .addSelection("active", "Active")
            .addSelection("inactive", "Inactive")
            .setDefaultValue("active");
    OColumn description = new OColumn("Description", OText.class);
    public AssetAttributes(Context context, OUser user) {
        super(context, "sylaria.asset_attributes", user);
    }
}
