/*
 * Declares the res.users model with name and login columns; the model name is handed to OModel
 * along with the context and user.
 */
package com.sylaria.base.addons.res;

import android.content.Context;

import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.orm.fields.types.OVarchar;
import com.sylaria.core.support.OUser;

/**
 * Model "res.users": Users.
 */
public class ResUsers extends OModel {

    OColumn name = new OColumn("Name", OVarchar.class);
    OColumn login = new OColumn("Login", OVarchar.class);

    public ResUsers(Context context, OUser user) {
        super(context, "res.users", user);
    }
}
