/*
 * Declares the survey.user_input_line model, one answer to one question, with a separate column
 * for each kind of answer and a skipped flag. Each line links to its response, its survey, its
 * question and the chosen label. The static getAnswerType maps a question type key to an answer
 * kind name.
 */
package com.sylaria.addons.sylaria.models.survey;

import android.content.Context;

import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.orm.fields.types.OBoolean;
import com.sylaria.core.orm.fields.types.OInteger;
import com.sylaria.core.orm.fields.types.OText;
import com.sylaria.core.orm.fields.types.OTimestamp;
import com.sylaria.core.orm.fields.types.OVarchar;
import com.sylaria.core.support.OUser;
import com.sylaria.core.utils.ODateUtils;

public class UserInputLine extends OModel {

    OColumn answer_type = new OColumn("Answer Type", OVarchar.class);
    OColumn value_text = new OColumn("Text answer", OVarchar.class);
    /**
     * value_number is a varchar column, so numerical answers are kept as text.
     */
    OColumn value_number = new OColumn("Numerical answer", OVarchar.class);
    /**
     * ODateUtils.getDate() runs when this field initializer runs, which is when the model object
     * is constructed, so the default is that moment and not the time each record is created.
     */
    OColumn value_date = new OColumn("Date answer", OTimestamp.class).setDefaultValue(ODateUtils.getDate());
    OColumn value_free_text = new OColumn("Free Text answer", OVarchar.class);
    /**
     * Question.user_input_line_ids filters on skipped = "false", so only lines that keep this
     * default appear there.
     */
    OColumn skipped = new OColumn("Skipped", OBoolean.class).setDefaultValue(false);

    // Local field value
    OColumn value = new OColumn("Value", OText.class).setLocalColumn();

    // Relations
    // many2one relation to survey.user_input object
    OColumn user_input_id = new OColumn("User Input", UserInput.class, OColumn.RelationType.ManyToOne);
    // many2one relation to survey.survey object
    OColumn survey_id = new OColumn("Survey", Survey.class, OColumn.RelationType.ManyToOne);
    // many2one relation to survey.question object
    OColumn question_id = new OColumn("Question", Question.class, OColumn.RelationType.ManyToOne);
    // many2one relation to survey.label
    OColumn value_suggested = new OColumn("Suggested answer", Label.class, OColumn.RelationType.ManyToOne);
    /**
     * Unlike value_suggested, the row is a plain integer and not a relation to Label.
     */
    OColumn value_suggested_row = new OColumn("Row answer", OInteger.class);

    /**
     * The tests use contains and run in order, and the first match wins. "simple_choice" and
     * "multiple_choice" give "suggestion", "numerical_box" gives "number", "datetime" gives "date"
     * and "free_text" gives "free_text". "textbox", "matrix" and anything else give "text". A null
     * argument throws NullPointerException.
     */
    public static String getAnswerType (String questionType) {
        return (questionType.contains("choice") ? "suggestion" :
                questionType.contains("numerical_box") ? "number" :
                        questionType.contains("datetime") ? "date" :
                                questionType.contains("free_text") ? "free_text" :
                                        "text");
    }

    public UserInputLine(Context mContext, OUser mUser) {
        super(mContext, "survey.user_input_line", mUser);
    }
}
