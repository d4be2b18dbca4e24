/*
 * Declares the survey.page model, one page of a survey with a title, a description and a page
 * number. It points to its Survey through survey_id, and it lists its questions through
 * question_ids, which is matched against Question.page_id.
 */
package com.sylaria.addons.sylaria.models.survey;

import android.content.Context;

import com.sylaria.App;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.orm.fields.types.OInteger;
import com.sylaria.core.orm.fields.types.OText;
import com.sylaria.core.orm.fields.types.OVarchar;
import com.sylaria.core.support.OUser;

public class Page extends OModel {

    // CONTENT PROVIDER CONTEXT AUTHORITY FOR THE CURRENT CONTENTPROVIDER
    public static final String AUTHORITY = App.APPLICATION_ID + ".core.provider.content.sync.survey_page";

    OColumn description = new OColumn("Description", OText.class);
    /**
     * The sequence column is labelled "Page Number" and holds the integer position of the page
     * within its survey.
     */
    OColumn sequence = new OColumn("Page Number", OInteger.class);
    OColumn title = new OColumn("Title", OVarchar.class);


    // Relations
    // many2one column to survey.survey object
    OColumn survey_id = new OColumn("Survey", Survey.class, OColumn.RelationType.ManyToOne);
    // one2many column to survey.question object
    OColumn question_ids = new OColumn("Questions", Question.class, OColumn.RelationType.OneToMany).setRelatedColumn("page_id");

    public Page(Context mContext, OUser mUser) {
        super(mContext, "survey.page", mUser);
    }
}
