/*
 * Declares the survey.survey model, which holds a title and a description. It lists its pages
 * through page_ids, matched on Page.survey_id, and its responses through user_input_ids, matched
 * on UserInput.survey_id. The local name column is filled by surveyName, which copies the title
 * from the values being saved, so name follows title.
 */
package com.sylaria.addons.sylaria.models.survey;

import android.content.Context;

import com.sylaria.App;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.OValues;
import com.sylaria.core.orm.annotation.Odoo;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.orm.fields.types.OText;
import com.sylaria.core.orm.fields.types.OVarchar;
import com.sylaria.core.support.OUser;

public class Survey extends OModel {

    // CONTENT PROVIDER CONTEXT AUTHORITY FOR THE CURRENT CONTENTPROVIDER
    public static final String AUTHORITY = App.APPLICATION_ID + ".core.provider.content.sync.survey_survey";

    OColumn description = new OColumn("Description", OText.class);
    OColumn title = new OColumn("Title", OVarchar.class);

    /**
     * Both name and title carry the label "Title". name is local and depends only on title.
     */
    @Odoo.Functional(store = true, depends = {"title"}, method="surveyName")
    OColumn name = new OColumn("Title", OVarchar.class).setLocalColumn();


    // Relations
    // one2many column to survey.page object
    OColumn page_ids = new OColumn("Pages", Page.class, OColumn.RelationType.OneToMany).setRelatedColumn("survey_id");
    // one2many column to survey.user_input object
    OColumn user_input_ids = new OColumn("User responses", UserInput.class, OColumn.RelationType.OneToMany).setRelatedColumn("survey_id");


    public Survey(Context mContext, OUser mUser) {
        super(mContext, "survey.survey", mUser);
    }

    /**
     * Reads "title" from the values being saved. If reading it throws, the trace is printed and ""
     * is returned, so the survey gets an empty name rather than the save failing.
     */
    public String surveyName(OValues savingValues) {
        String survey_name = "";

        try {
            survey_name = savingValues.getString("title");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return survey_name;
    }
}
