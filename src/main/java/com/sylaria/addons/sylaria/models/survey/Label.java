/*
 * Declares the survey.label model, a suggested answer for a question with a sequence order, a
 * score and a value. It points to Question through two many-to-one columns, which Question reads
 * back as its answer choices and as its matrix rows.
 */
package com.sylaria.addons.sylaria.models.survey;

import android.content.Context;

import com.sylaria.App;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.orm.fields.types.OInteger;
import com.sylaria.core.orm.fields.types.OVarchar;
import com.sylaria.core.support.OUser;

public class Label extends OModel {

    /**
     * The authority is App.APPLICATION_ID followed by a fixed suffix, so it changes whenever the
     * application id changes.
     */
    public static final String AUTHORITY = App.APPLICATION_ID + ".core.provider.content.sync.survey_label";

    OColumn sequence = new OColumn("Label Sequence order", OInteger.class);
    /**
     * quizz_mark is a varchar column, so the score is kept as text and must be parsed before any
     * arithmetic.
     */
    OColumn quizz_mark = new OColumn("Score for this answer", OVarchar.class);
    OColumn value = new OColumn("Suggested value", OVarchar.class);

    // Relations
    // many2one column to survey.question object
    OColumn question_id = new OColumn("Question", Question.class, OColumn.RelationType.ManyToOne);
    // many2one column to survey.question object
    OColumn question_id_2 = new OColumn("Question", Question.class, OColumn.RelationType.ManyToOne);

    public Label(Context mContext, OUser mUser) {
        super(mContext, "survey.label", mUser);
    }
}
