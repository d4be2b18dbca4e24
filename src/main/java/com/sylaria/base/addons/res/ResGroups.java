/*
 * ORM model for res.groups with a varchar Name and a many-to-many Users relation to ResUsers.
 */
package com.sylaria.base.addons.res;

import android.content.Context;

import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.orm.fields.types.OVarchar;
import com.sylaria.core.support.OUser;

public class ResGroups extends OModel {

    OColumn name = new OColumn("Name", OVarchar.class);
    OColumn users = new OColumn("Users", ResUsers.class, OColumn.RelationType.ManyToMany);

    public ResGroups(Context context, OUser user) {
        super(context, "res.groups", user);
    }
}
