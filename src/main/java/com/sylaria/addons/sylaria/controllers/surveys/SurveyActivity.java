package com.sylaria.addons.sylaria.controllers.surveys;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.github.dkharrat.nexusdialog.FormModel;
import com.github.dkharrat.nexusdialog.controllers.CheckBoxController;
import com.github.dkharrat.nexusdialog.controllers.DatePickerController;
import com.github.dkharrat.nexusdialog.controllers.EditTextController;
import com.github.dkharrat.nexusdialog.controllers.LabeledFieldController;
import com.sylaria.R;
import com.sylaria.addons.sylaria.models.asset.Asset;
import com.sylaria.addons.sylaria.models.asset.AssetInspection;
import com.sylaria.addons.sylaria.models.assignment.AssignmentLine;
import com.sylaria.addons.sylaria.models.survey.Label;
import com.sylaria.addons.sylaria.models.survey.Page;
import com.sylaria.addons.sylaria.models.survey.Question;
import com.sylaria.addons.sylaria.models.survey.Survey;
import com.sylaria.addons.sylaria.models.survey.UserInput;
import com.sylaria.addons.sylaria.models.survey.UserInputLine;
import com.sylaria.addons.sylaria.support.form.controls.widgets.RadioButtonController;
import com.sylaria.addons.sylaria.utils.GPSTracker;
import com.sylaria.addons.sylaria.utils.Utils;
import com.sylaria.base.addons.res.ResPartner;
import com.sylaria.base.addons.res.ResUsers;
import com.sylaria.core.orm.ODataRow;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.OValues;
import com.sylaria.core.support.OUser;
import com.sylaria.core.utils.ODateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Inspection of one asset with its survey (Asset.survey_id): the survey's pages one at a time
 * (Page.sequence order) with Back and Next, then a review page whose Submit stores an
 * AssetInspection, its UserInput and one UserInputLine per answer, and closes with RESULT_OK.
 * <p>
 * Extras: the asset's "_id", {@link Utils#EXTRA_KEY_ASSIGN_ID} and, when the asset is on that
 * work order, {@link Utils#EXTRA_KEY_ASSIGNMENT_LINE_ID} (its line is then set to submitted).
 */
public class SurveyActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String TAG = SurveyActivity.class.getSimpleName();
    private static final String KEY_PAGE_INDEX = "page_index";
    private static final String FIELD_PREFIX = "question_";

    private int mAssetId = -1;
    private int mAssignmentLineId = -1;
    private int mSurveyId = -1;
    /** Pages in order; index mPages.size() is the review page. */
    private List<ODataRow> mPages = new ArrayList<>();
    private final Map<Integer, List<ODataRow>> mQuestions = new HashMap<>();
    private final Map<Integer, List<ODataRow>> mLabels = new HashMap<>();
    private final Map<Integer, FormModel> mPageModels = new HashMap<>();
    private int mIndex = 0;
    private TextView mPageTitle;
    private Button mBack, mNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.survey_activity);
        setTitle(R.string.survey_title);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAssetId = extras.getInt("_id", -1);
            mAssignmentLineId = extras.getInt(Utils.EXTRA_KEY_ASSIGNMENT_LINE_ID, -1);
        }
        ODataRow asset = mAssetId > 0 ? new Asset(this, null).browse(mAssetId) : null;
        mSurveyId = asset != null ? relationId(asset, "survey_id") : -1;
        if (mSurveyId <= 0) {
            Toast.makeText(this, R.string.survey_no_survey, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        loadSurvey();
        if (mPages.isEmpty()) {
            Toast.makeText(this, R.string.survey_no_pages, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        ODataRow survey = new Survey(this, null).browse(mSurveyId);
        if (survey != null && !survey.getString("title").equals("false")) {
            setTitle(survey.getString("title"));
        }

        mPageTitle = (TextView) findViewById(R.id.survey_page_title);
        mBack = (Button) findViewById(R.id.survey_back);
        mNext = (Button) findViewById(R.id.survey_next);
        mBack.setOnClickListener(this);
        mNext.setOnClickListener(this);
        if (savedInstanceState != null) {
            mIndex = Math.min(savedInstanceState.getInt(KEY_PAGE_INDEX, 0), mPages.size());
        }
        showPage(mIndex);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_PAGE_INDEX, mIndex);
    }

    /**
     * Reads the survey's pages, their questions and the questions' labels, each in sequence order.
     */
    private void loadSurvey() {
        Page page = new Page(this, null);
        Question question = new Question(this, null);
        Label label = new Label(this, null);
        mPages = sorted(page.select(null, "survey_id = ?", new String[]{mSurveyId + ""}, null));
        for (ODataRow pageRow : mPages) {
            int pageId = pageRow.getInt("_id");
            List<ODataRow> questions = sorted(question.select(null, "page_id = ?", new String[]{pageId + ""}, null));
            mQuestions.put(pageId, questions);
            mPageModels.put(pageId, new FormModel());
            for (ODataRow questionRow : questions) {
                int questionId = questionRow.getInt("_id");
                mLabels.put(questionId, sorted(label.select(null, "question_id = ?", new String[]{questionId + ""}, null)));
            }
        }
    }

    /**
     * Sorts rows by their integer "sequence", then by _id (sequence is compared as a number, not
     * as text).
     */
    private static List<ODataRow> sorted(List<ODataRow> rows) {
        List<ODataRow> list = rows != null ? new ArrayList<>(rows) : new ArrayList<ODataRow>();
        Collections.sort(list, new Comparator<ODataRow>() {
            @Override
            public int compare(ODataRow a, ODataRow b) {
                int bySequence = compareInts(number(a, "sequence"), number(b, "sequence"));
                return bySequence != 0 ? bySequence : compareInts(number(a, "_id"), number(b, "_id"));
            }
        });
        return list;
    }

    private static int compareInts(int a, int b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    private static int number(ODataRow row, String column) {
        String value = row.getString(column);
        try {
            return value == null ? 0 : (int) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * @return the local _id held by a many2one column, or -1 when it is unset
     */
    private static int relationId(ODataRow row, String column) {
        int id = number(row, column);
        return id > 0 ? id : -1;
    }

    public List<ODataRow> getPages() {
        return mPages;
    }

    public List<ODataRow> getQuestions(int pageId) {
        List<ODataRow> questions = mQuestions.get(pageId);
        return questions != null ? questions : new ArrayList<ODataRow>();
    }

    public FormModel getPageModel(int pageId) {
        FormModel model = mPageModels.get(pageId);
        if (model == null) {
            model = new FormModel();
            mPageModels.put(pageId, model);
        }
        return model;
    }

    private List<ODataRow> getLabels(int questionId) {
        List<ODataRow> labels = mLabels.get(questionId);
        return labels != null ? labels : new ArrayList<ODataRow>();
    }

    private static String fieldName(ODataRow question) {
        return FIELD_PREFIX + question.getInt("_id");
    }

    private static boolean isMandatory(ODataRow question) {
        return question.getString("constr_mandatory").equals("true");
    }

    /**
     * The form field for one question, chosen by its type.
     */
    public LabeledFieldController createController(ODataRow question) {
        String name = fieldName(question);
        String text = question.getString("question");
        boolean required = isMandatory(question);
        String type = question.getString("type");
        List<String> items = new ArrayList<>();
        List<Integer> values = new ArrayList<>();
        for (ODataRow label : getLabels(question.getInt("_id"))) {
            items.add(label.getString("value"));
            values.add(label.getInt("_id"));
        }
        switch (type) {
            case "simple_choice":
                return new RadioButtonController(this, name, text, required, items, values);
            case "multiple_choice":
                return new CheckBoxController(this, name, text, required, items, values);
            case "numerical_box":
                return new EditTextController(this, name, text, required,
                        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            case "datetime":
                return new DatePickerController(this, name, text, required);
            case "free_text":
                return new EditTextController(this, name, text, required,
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            default:
                return new EditTextController(this, name, text, required);
        }
    }

    /**
     * @return the answer kept in the page's model, or null when the question is unanswered
     */
    private Object getAnswer(int pageId, ODataRow question) {
        Object value = getPageModel(pageId).getValue(fieldName(question));
        if (value instanceof String && TextUtils.isEmpty(((String) value).trim())) {
            return null;
        }
        if (value instanceof List && ((List) value).isEmpty()) {
            return null;
        }
        return value;
    }

    /**
     * The local Label _ids chosen for a choice question (the radio field keeps the index of the
     * checked label, the check boxes keep the ticked labels' _ids).
     */
    private List<Integer> getChosenLabels(int pageId, ODataRow question) {
        List<Integer> chosen = new ArrayList<>();
        Object answer = getAnswer(pageId, question);
        List<ODataRow> labels = getLabels(question.getInt("_id"));
        if (answer instanceof Integer) {
            int index = (Integer) answer;
            if (index >= 0 && index < labels.size()) {
                chosen.add(labels.get(index).getInt("_id"));
            }
        } else if (answer instanceof List) {
            for (Object id : (List) answer) {
                chosen.add((Integer) id);
            }
        }
        return chosen;
    }

    /**
     * @return the answer as shown on the review page, or null when unanswered
     */
    public String getAnswerText(int pageId, ODataRow question) {
        if (question.getString("type").contains("choice")) {
            List<String> names = new ArrayList<>();
            List<Integer> chosen = getChosenLabels(pageId, question);
            for (ODataRow label : getLabels(question.getInt("_id"))) {
                if (chosen.contains(label.getInt("_id"))) {
                    names.add(label.getString("value"));
                }
            }
            return names.isEmpty() ? null : TextUtils.join(", ", names);
        }
        Object answer = getAnswer(pageId, question);
        return answer != null ? answer.toString() : null;
    }

    private void showPage(int index) {
        mIndex = index;
        Fragment fragment;
        if (index < mPages.size()) {
            ODataRow page = mPages.get(index);
            mPageTitle.setText(page.getString("title").equals("false") ? "" : page.getString("title"));
            fragment = SurveyPageFragment.newInstance(page.getInt("_id"));
        } else {
            mPageTitle.setText(R.string.survey_review);
            fragment = new SurveyReviewFragment();
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.survey_page_container, fragment)
                .commitNow();
        mBack.setEnabled(index > 0);
        mNext.setText(index < mPages.size() ? R.string.survey_next : R.string.survey_submit);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.survey_back) {
            onBackPressed();
        } else if (id == R.id.survey_next) {
            if (mIndex == mPages.size()) {
                submit();
            } else if (validatePage()) {
                showPage(mIndex + 1);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (mIndex > 0) {
            showPage(mIndex - 1);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Marks each mandatory question of the shown page left empty with its constr_error_msg (or
     * "required").
     *
     * @return true when none is left empty
     */
    private boolean validatePage() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.survey_page_container);
        if (!(fragment instanceof SurveyPageFragment)) {
            return true;
        }
        SurveyPageFragment page = (SurveyPageFragment) fragment;
        String firstError = null;
        for (ODataRow question : getQuestions(page.getPageId())) {
            LabeledFieldController field = page.getFormController().getElement(fieldName(question));
            String error = null;
            if (isMandatory(question) && getAnswer(page.getPageId(), question) == null) {
                error = question.getString("constr_error_msg");
                if (error.equals("false") || error.trim().isEmpty()) {
                    error = getString(R.string.survey_required);
                }
            }
            if (field != null) {
                field.setError(error);
            }
            if (firstError == null) {
                firstError = error;
            }
        }
        if (firstError != null) {
            Toast.makeText(this, firstError, Toast.LENGTH_SHORT).show();
        }
        return firstError == null;
    }

    /**
     * Stores the inspection, its user input and its answer lines, moves the assignment line (if
     * any) to submitted, marks the asset changed so that the next Asset sync uploads them, and
     * closes with RESULT_OK.
     */
    private void submit() {
        OUser user = OUser.current(this);
        // date_create columns are dates: "yyyy-MM-dd"
        String today = ODateUtils.getDate().substring(0, 10);
        try {
            OValues inspection = new OValues();
            inspection.put("asset_id", mAssetId);
            if (mAssignmentLineId > 0) {
                inspection.put("assignment_line_id", mAssignmentLineId);
            }
            if (user != null && user.getUserId() > 0) {
                // many2one columns hold local _ids: the user's row, stored when missing
                inspection.put("user_id", new ResUsers(this, null)
                        .findOrCreateServerRow(user.getUserId(), user.getName()));
            }
            inspection.put("date_create", today);
            GPSTracker tracker = new GPSTracker(this);
            if (tracker.canGetLocation()) {
                Location location = tracker.getLocation();
                inspection.put("latitude", String.valueOf(location.getLatitude()));
                inspection.put("longitude", String.valueOf(location.getLongitude()));
            }
            int inspectionId = new AssetInspection(this, null).insert(inspection);
            if (inspectionId <= 0) {
                throw new IllegalStateException("inspection not stored");
            }

            OValues input = new OValues();
            input.put("inspection_id", inspectionId);
            input.put("survey_id", mSurveyId);
            input.put("date_create", today);
            if (user != null && user.getPartnerId() > 0) {
                input.put("partner_id", new ResPartner(this, null)
                        .findOrCreateServerRow(user.getPartnerId(), user.getName()));
            }
            int inputId = new UserInput(this, null).insert(input);
            if (inputId <= 0) {
                throw new IllegalStateException("user input not stored");
            }

            UserInputLine lines = new UserInputLine(this, null);
            for (ODataRow page : mPages) {
                int pageId = page.getInt("_id");
                for (ODataRow question : getQuestions(pageId)) {
                    for (OValues line : answerLines(pageId, question)) {
                        line.put("user_input_id", inputId);
                        line.put("question_id", question.getInt("_id"));
                        line.put("survey_id", mSurveyId);
                        line.put("skipped", false);
                        lines.insert(line);
                    }
                }
            }

            if (mAssignmentLineId > 0) {
                OValues state = new OValues();
                state.put("state", "submitted");
                new AssignmentLine(this, null).update(mAssignmentLineId, state);
            }
            OValues changed = new OValues();
            changed.put("write_date", OModel.getNow());
            new Asset(this, null).update(mAssetId, changed);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.survey_save_failed, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.survey_saved, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The UserInputLine values of one question: none when unanswered, one per chosen label for a
     * choice question (value_suggested), else one with the value column of the answer type.
     */
    private List<OValues> answerLines(int pageId, ODataRow question) {
        List<OValues> result = new ArrayList<>();
        String answerType = UserInputLine.getAnswerType(question.getString("type"));
        if (answerType.equals("suggestion")) {
            for (Integer labelId : getChosenLabels(pageId, question)) {
                OValues line = new OValues();
                line.put("answer_type", answerType);
                line.put("value_suggested", labelId);
                result.add(line);
            }
            return result;
        }
        Object answer = getAnswer(pageId, question);
        if (answer == null) {
            return result;
        }
        OValues line = new OValues();
        line.put("answer_type", answerType);
        switch (answerType) {
            case "number":
                line.put("value_number", answer.toString());
                break;
            case "date":
                line.put("value_date", answer.toString() + " 00:00:00");
                break;
            case "free_text":
                line.put("value_free_text", answer.toString());
                break;
            default:
                line.put("value_text", answer.toString());
                break;
        }
        result.add(line);
        return result;
    }
}
