/*
 * Declares the res.partner model for contacts with a single name column; the model name is handed
 * to OModel along with context and user.
 */
package com.sylaria.base.addons.res;

import android.content.Context;

import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.orm.fields.types.OVarchar;
import com.sylaria.core.support.OUser;

/**
 * Model "res.partner": Partners (contacts).
 */
public class ResPartner extends OModel {

    OColumn name = new OColumn("Name", OVarchar.class);

    public ResPartner(Context context, OUser user) {
        super(context, "res.partner", user);
    }
}
