/*
 * Declares the survey.question model: the question text, its type, its page, a mandatory flag, its
 * labels and its answer lines. Two methods read the values being saved. The Odoo.Functional
 * annotation names questionName as the method that fills the local name column from "question",
 * and getQuestionType maps the saved type key to an ORM column type class name. Label is linked
 * twice: once as answer choices through question_id and once as matrix rows through question_id_2.
 */
package com.sylaria.addons.sylaria.models.survey;

import android.content.Context;

import com.sylaria.App;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.OValues;
import com.sylaria.core.orm.annotation.Odoo;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.orm.fields.types.OBoolean;
import com.sylaria.core.orm.fields.types.ODateTime;
import com.sylaria.core.orm.fields.types.OInteger;
import com.sylaria.core.orm.fields.types.OSelection;
import com.sylaria.core.orm.fields.types.OText;
import com.sylaria.core.orm.fields.types.OVarchar;
import com.sylaria.core.support.OUser;

import java.util.HashMap;

public class Question extends OModel {

    // CONTENT PROVIDER CONTEXT AUTHORITY FOR THE CURRENT CONTENTPROVIDER
    public static final String AUTHORITY = App.APPLICATION_ID + ".core.provider.content.sync.survey_question";

    OColumn constr_error_msg = new OColumn("Error message", OVarchar.class);

    OColumn sequence = new OColumn("Sequence", OInteger.class);

    /**
     * question is required, and it is the only column listed in the depends of name, so name has
     * nothing to copy without it.
     */
    OColumn question = new OColumn("Question Name", OVarchar.class).setRequired();

    /**
     * The annotation names questionName as the method for this local column, with question as its
     * only dependency, and store = true asks for the result to be kept.
     */
    @Odoo.Functional(store = true, depends = {"question"}, method="questionName")
    OColumn name = new OColumn("Name", OVarchar.class).setLocalColumn();

    /**
     * The first argument of each addSelection is the key held in type, and getQuestionType
     * compares against the keys simple_choice and datetime, so renaming either key changes its
     * result.
     */
    OColumn type = new OColumn("Type of Question", OSelection.class)
            .addSelection("free_text", "Long Text Zone")
            .addSelection("simple_choice", "Multiple Choice: single answer")
            .addSelection("multiple_choice", "Multiple Choice: multi answer")
            .addSelection("textbox", "Textbox")
            .addSelection("datetime", "Date")
            .addSelection("numerical_box", "Numerical")
            .addSelection("matrix", "Matrix");

    OColumn description = new OColumn("Type of Question", OText.class);

    OColumn page_id = new OColumn("Survey page", Page.class, OColumn.RelationType.ManyToOne);

    OColumn constr_mandatory = new OColumn("Mandatory Answer", OBoolean.class).setDefaultValue(false);

    OColumn display_mode = new OColumn("Display mode", OSelection.class)
            .addSelection("column", "Radio Buttons/Checkboxes")
            .addSelection("dropdown", "Selection Box");

    /**
     * The domain keeps only lines whose skipped value is "false", passed as a string, so skipped
     * answers are left out of this list.
     */
    OColumn user_input_line_ids = new OColumn("Answers", UserInputLine.class, OColumn.RelationType.OneToMany).addDomain("skipped", "=", "false");

    OColumn question_type = new OColumn("Type of Question", OVarchar.class).setLocalColumn();

    // Relations
    // one2many column to survey.label object on column (question_id)
    OColumn labels_ids = new OColumn("Types of answers", Label.class, OColumn.RelationType.OneToMany).setRelatedColumn("question_id");
    // one2many column to survey.label object on column (question_id_2)
    OColumn labels_ids_2 = new OColumn("Rows of the Matrix", Label.class, OColumn.RelationType.OneToMany).setRelatedColumn("question_id_2");

    private HashMap<String, String> formType = new HashMap<>();

    public Question(Context mContext, OUser mUser) {
        super(mContext, "survey.question", mUser);
    }

    /**
     * Copies the "question" value into name. If reading it throws, the stack trace is printed and
     * "" is returned, so the name ends up empty instead of the save failing.
     */
    public String questionName(OValues savingValues) {
        String question_name = "";

        try {
            question_name = savingValues.getString("question");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return question_name;
    }

    /**
     * Returns a column type class name for the question: OSelection when the saved type is the
     * simple_choice key of the type selection, ODateTime for datetime, otherwise OVarchar.
     */
    public String getQuestionType(OValues savingValues) {
        // OVarchar is the fallback for every other key: for example "multiple_choice" or "matrix"
        // both give OVarchar. Because each literal sits on the left of equals, a null type also
        // falls through to OVarchar and does not throw.
        String columnType = OVarchar.class.getName();

        if ("simple_choice".equals(savingValues.getString("type"))){
            columnType = OSelection.class.getName();
        } else if ("datetime".equals(savingValues.getString("type"))){
            columnType = ODateTime.class.getName();
        }

        return columnType;
    }
}
