/*
 * Local model for "sylaria.asset_history". It records a named entry with a user, a date and a
 * note, linked to one asset through asset_id.
 */
package com.sylaria.addons.sylaria.models.asset;

import android.content.Context;

import com.sylaria.base.addons.res.ResUsers;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.orm.fields.types.ODate;
import com.sylaria.core.orm.fields.types.OText;
import com.sylaria.core.orm.fields.types.OVarchar;
import com.sylaria.core.support.OUser;
import com.sylaria.core.utils.ODateUtils;

public class AssetHistory extends OModel {
    OColumn name = new OColumn("History name", OVarchar.class);
    OColumn user_id = new OColumn("User", ResUsers.class, OColumn.RelationType.ManyToOne);
    /**
     * The default date is computed once, when this model object is built, not at each insert.
     */
    OColumn date = new OColumn("Date", ODate.class).setDefaultValue(ODateUtils.getUTCDate());
    OColumn asset_id = new OColumn("Asset", Asset.class, OColumn.RelationType.ManyToOne);
    OColumn note = new OColumn("Note", OText.class);

    public AssetHistory(Context context, OUser user) {
        super(context, "sylaria.asset_history", user);
    }
}
