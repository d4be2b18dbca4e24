/*
 * Declares the survey.stage model with a name, a sequence order and a closed flag, bound to that
 * model name for the given user.
 */
package com.sylaria.addons.sylaria.models.survey;

import android.content.Context;

import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.orm.fields.types.OBoolean;
import com.sylaria.core.orm.fields.types.OInteger;
import com.sylaria.core.orm.fields.types.OVarchar;
import com.sylaria.core.support.OUser;

public class Stage extends OModel {

    OColumn name = new OColumn("Description", OVarchar.class);
    OColumn sequence = new OColumn("Sequence", OInteger.class);
    /**
     * closed defaults to false, so a new stage is not closed unless it is set.
     */
    OColumn closed = new OColumn("Closed", OBoolean.class).setDefaultValue(false);

    public Stage(Context mContext, OUser mUser) {
        super(mContext, "survey.stage", mUser);
    }
}
