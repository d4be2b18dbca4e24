/*
 * Declares the survey.user_input model, one set of responses to a survey. It holds a creation
 * date, a token and a deadline. It links to a partner, to the survey it answers and to an asset
 * inspection, and it owns its answer lines.
 */
package com.sylaria.addons.sylaria.models.survey;

import android.content.Context;

import com.sylaria.addons.sylaria.models.asset.AssetInspection;
import com.sylaria.base.addons.res.ResPartner;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.orm.fields.types.ODate;
import com.sylaria.core.orm.fields.types.OVarchar;
import com.sylaria.core.support.OUser;

public class UserInput extends OModel {

    /**
     * date_create and deadline are ODate columns, so they keep a day without a time.
     */
    OColumn date_create = new OColumn("Creation Date", ODate.class);
    OColumn token = new OColumn("Identification token", OVarchar.class);
    OColumn deadline = new OColumn("Deadline", ODate.class);

    // Relations
    // one2many relation to user_input_line object
    OColumn user_input_line_ids = new OColumn("Answers", UserInputLine.class, OColumn.RelationType.OneToMany);

    OColumn partner_id = new OColumn("Partner", ResPartner.class, OColumn.RelationType.ManyToOne);
    /**
     * Survey.user_input_ids lists responses by matching this column.
     */
    OColumn survey_id = new OColumn("Survey", Survey.class, OColumn.RelationType.ManyToOne);
    // many2one relation to the inspection model
    OColumn inspection_id = new OColumn("Inspection", AssetInspection.class, OColumn.RelationType.ManyToOne);

    public UserInput(Context mContext, OUser mUser) {
        super(mContext, "survey.user_input", mUser);
    }
}
