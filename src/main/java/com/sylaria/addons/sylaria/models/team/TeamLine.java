/*
 * Declares the sylaria.team_line model, which links one user to one team. Team.team_line lists
 * these rows by team_id.
 */
package com.sylaria.addons.sylaria.models.team;

import android.content.Context;

import com.sylaria.base.addons.res.ResUsers;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.support.OUser;

public class TeamLine extends OModel {

    /**
     * Although it is called name, this column is a many-to-one link to ResUsers that holds the
     * team member.
     */
    OColumn name = new OColumn("Field Personnel", ResUsers.class, OColumn.RelationType.ManyToOne);
    OColumn team_id = new OColumn("Team ID", Team.class, OColumn.RelationType.ManyToOne);

    public TeamLine(Context mContext, OUser mUser) {
        super(mContext, "sylaria.team_line", mUser);
    }
}
