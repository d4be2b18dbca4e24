/*
 * Declares the sylaria.team model: a short team name, one group, and the member lines stored as
 * TeamLine records that point back through their team_id.
 */
package com.sylaria.addons.sylaria.models.team;

import android.content.Context;

import com.sylaria.base.addons.res.ResGroups;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.orm.fields.types.OVarchar;
import com.sylaria.core.support.OUser;

/**
 * Team synced with sylaria.team, attached to one group through groups_id.
 */
public class Team extends OModel {

    /**
     * setSize(24) declares a size of 24 for the name varchar.
     */
    OColumn name = new OColumn("Team Name", OVarchar.class).setSize(24);

    // Relations
    OColumn groups_id = new OColumn("Groups", ResGroups.class, OColumn.RelationType.ManyToOne);
    /**
     * Members are the TeamLine rows whose team_id points to this team.
     */
    OColumn team_line = new OColumn("Team Member", TeamLine.class, OColumn.RelationType.OneToMany).setRelatedColumn("team_id");

    public Team(Context mContext, OUser mUser) {
        super(mContext, "sylaria.team", mUser);
    }
}
