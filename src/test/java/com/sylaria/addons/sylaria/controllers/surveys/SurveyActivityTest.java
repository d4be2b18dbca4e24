/*
 * Walks an inspection survey end to end: from a work order's asset details, through two question
 * pages and a review page, to the stored inspection, survey input and answer lines, and then their
 * upload with an Asset sync. Other tests check that an unanswered mandatory question keeps the
 * first page with an error and a toast, that Back keeps typed answers, and that an asset with no
 * survey toasts and closes without storing anything. openFromSurveyMenu starts a details screen,
 * takes the for-result intent its Survey menu sends, and starts SurveyActivity from it. The field
 * helpers find views by their exact label text, so they depend on the survey page layout of label,
 * input and error line.
 */
package com.sylaria.addons.sylaria.controllers.surveys;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sylaria.R;
import com.sylaria.ScreenTestBase;
import com.sylaria.addons.sylaria.controllers.asset.AssetDetails;
import com.sylaria.addons.sylaria.controllers.asset.AssetDetails2;
import com.sylaria.addons.sylaria.models.asset.Asset;
import com.sylaria.addons.sylaria.models.asset.AssetInspection;
import com.sylaria.addons.sylaria.models.assignment.AssignmentLine;
import com.sylaria.addons.sylaria.models.survey.UserInput;
import com.sylaria.addons.sylaria.models.survey.UserInputLine;
import com.sylaria.core.orm.ODataRow;
import com.sylaria.core.orm.OValues;
import com.sylaria.testing.Fixtures;
import com.sylaria.testing.SyncHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import odoo.helper.OdooClient;

import static com.sylaria.testing.TestServer.searchRead;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The inspection survey (SurveyActivity) opened from an asset's Survey menu, against the stand-in
 * server (Pump Inspection: 2 pages, 5 questions), with the data that the app's own syncs bring.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest extends ScreenTestBase {
    /**
     * Created after login in setUp; used to get local row ids and to insert the asset that has no
     * survey.
     */
    private Asset mAsset;

    @Before
    public void setUp() throws Exception {
        // Its latitude, "48.8566", is what the stored inspection must carry.
        Fixtures.gpsFix(48.8566, 2.3522);
        login(true);
        mAsset = new Asset(context(), null);
    }

    @Test
    public void surveyOfAWorkOrderAssetStoresTheInspectionAndUploadsItWithTheAsset() throws Exception {
        launch();
        openWorkOrders();
        // Opens work order WO/2024/001 and then its pump; the asset tap starts a details intent,
        // which is handed to openFromSurveyMenu for AssetDetails2.
        shadowOf(list().getWrappedList()).performItemClick(shown("name").indexOf("WO/2024/001"));
        settle();
        shadowOf(list().getWrappedList()).performItemClick(shown("name").indexOf("Centrifugal Pump P-101"));
        Intent details = shadowOf(mActivity).getNextStartedActivity();
        // These local ids are compared with the stored inspection; the remote checks below use id
        // 1 for the same asset and line.
        int assetId = mAsset.selectRowId(1);
        int lineId = new AssignmentLine(context(), null).selectRowId(1);
        assertTrue(lineId > 0);
        SurveyActivity survey = openFromSurveyMenu(AssetDetails2.class, details);
        assertEquals("General Condition", title(survey));

        // The first page gets one choice, two ticked issues and a free-text remark.
        click(field(survey, "Overall condition"), "Fair");
        click(field(survey, "Observed issues"), "Leak");
        click(field(survey, "Observed issues"), "Vibration");
        type(field(survey, "Remarks"), "Seal worn");
        next(survey);
        assertEquals("Measurements", title(survey));
        type(field(survey, "Discharge pressure (bar)"), "4.5");
        // Tapping the date value opens a DatePickerDialog; its month is zero-based, so 2024, 4, 17
        // appears as "2024-05-17" on the review page.
        field(survey, "Last service date").getChildAt(1).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, 4, 17);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        SyncHost.idle();
        next(survey);

        // The third page is the review, titled R.string.survey_review, where the ticked choices
        // appear joined as "Leak, Vibration".
        assertEquals(survey.getString(R.string.survey_review), title(survey));
        assertEquals("Fair", reviewed(survey, "Overall condition"));
        assertEquals("Leak, Vibration", reviewed(survey, "Observed issues"));
        assertEquals("2024-05-17", reviewed(survey, "Last service date"));
        // Next on the review page submits: the result is RESULT_OK and the activity finishes.
        next(survey);
        assertEquals(Activity.RESULT_OK, shadowOf(survey).getResultCode());
        assertTrue(survey.isFinishing());

        // The inspection is found by the local asset id and must link to the work order line and
        // carry the fix's latitude.
        ODataRow inspection = new AssetInspection(context(), null).browse(null, "asset_id = ?", new String[]{"" + assetId});
        assertEquals(lineId, (int) inspection.getInt("assignment_line_id"));
        assertEquals("48.8566", inspection.getString("latitude"));
        ODataRow input = new UserInput(context(), null).browse(null, "inspection_id = ?", new String[]{"" + inspection.getInt("_id")});
        assertNotNull(input);
        // Ordered by _id; with six answers given (Fair, Leak, Vibration, the remark, the pressure,
        // the date), six lines are expected, the pressure being fifth at index 4.
        List<ODataRow> lines = new UserInputLine(context(), null).select(null, "user_input_id = ?",
                new String[]{"" + input.getInt("_id")}, "_id");
        assertEquals(6, lines.size());
        assertEquals("suggestion", lines.get(0).getString("answer_type"));
        assertEquals("number", lines.get(4).getString("answer_type"));
        assertEquals("4.5", lines.get(4).getString("value_number"));
        // Submitting also moves the work order line to state "submitted".
        assertEquals("submitted", new AssignmentLine(context(), null).browse(lineId).getString("state"));

        // The Asset sync must upload the inspection together with its survey input and lines,
        // which the server reads below confirm.
        SyncHost.sync(context(), Asset.AUTHORITY);
        settle();
        OdooClient client = sServer.client();
        JSONObject remote = searchRead(client, "sylaria.asset_inspection", "asset_id", 1).getJSONObject(0);
        assertEquals(1, remote.getJSONArray("assignment_line_id").getInt(0));
        assertEquals(2, remote.getJSONArray("user_id").getInt(0));
        JSONObject remoteInput = searchRead(client, "survey.user_input", "inspection_id", remote.getInt("id")).getJSONObject(0);
        assertEquals(3, remoteInput.getJSONArray("partner_id").getInt(0));
        assertEquals(1, remoteInput.getJSONArray("survey_id").getInt(0));
        JSONArray remoteLines = searchRead(client, "survey.user_input_line", "user_input_id", remoteInput.getInt("id"));
        assertEquals(6, remoteLines.length());
        // The lines are checked as one JSON string, with that string as the failure message: the
        // suggested answer [2,"Fair"], the free text, the date, and a line for question 5.
        String all = remoteLines.toString();
        assertTrue(all, all.contains("\"value_suggested\":[2,\"Fair\"]") && all.contains("\"value_free_text\":\"Seal worn\"")
                && all.contains("2024-05-17") && all.contains("\"question_id\":[5,"));
    }

    @Test
    public void mandatoryQuestionLeftEmptyShowsItsErrorAndStays() throws Exception {
        // The details screen gets the primary bundle data of the asset row that selectRowId(1)
        // returns.
        Intent intent = new Intent().putExtras(mAsset.browse(mAsset.selectRowId(1)).getPrimaryBundleData());
        SurveyActivity survey = openFromSurveyMenu(AssetDetails.class, intent);
        type(field(survey, "Remarks"), "no rating");
        // Next with the mandatory rating empty keeps the first page and shows the same text under
        // the field and as a toast; Remarks gets no error.
        next(survey);
        assertEquals("General Condition", title(survey));
        assertEquals("Please rate the overall condition", error(field(survey, "Overall condition")));
        assertEquals("Please rate the overall condition", ShadowToast.getTextOfLatestToast());
        assertNull(error(field(survey, "Remarks")));

        click(field(survey, "Overall condition"), "Good");
        next(survey);
        assertEquals("Measurements", title(survey));
        // Back from the second page must show the remark typed before the refused Next.
        survey.findViewById(R.id.survey_back).performClick();
        assertEquals("kept after Back", "no rating", ((EditText) field(survey, "Remarks").getChildAt(1)).getText().toString());
    }

    @Test
    public void assetWithoutSurveySaysSoAndCloses() throws Exception {
        // An asset inserted with only a name has no survey, so the activity toasts, finishes and
        // adds no inspection.
        OValues values = new OValues();
        values.put("name", "Unsurveyed pump");
        int assetId = mAsset.insert(values);
        AssetInspection inspections = new AssetInspection(context(), null);
        int before = inspections.count(null, null);
        Intent intent = new Intent(context(), SurveyActivity.class).putExtras(mAsset.browse(assetId).getPrimaryBundleData());
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
        assertEquals(survey.getString(R.string.survey_no_survey), ShadowToast.getTextOfLatestToast());
        assertTrue(survey.isFinishing());
        assertEquals(before, inspections.count(null, null));
    }

    /** Starts the details screen with the intent's extras, taps its Survey menu and starts what it asks for. */
    private SurveyActivity openFromSurveyMenu(Class<? extends Activity> screen, Intent intent) {
        // setClass changes the caller's intent itself, pointing it at the details screen.
        Activity details = Robolectric.buildActivity(screen, intent.setClass(context(), screen)).setup().get();
        settle();
        shadowOf(details).clickMenuItem(R.id.menu_survey);
        ShadowActivity.IntentForResult started = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(SurveyActivity.class.getName(), started.intent.getComponent().getClassName());
        // The Survey menu must start SurveyActivity for a result with request code 35; the test
        // then starts it from that intent.
        assertEquals(35, started.requestCode);
        return Robolectric.buildActivity(SurveyActivity.class, started.intent).setup().get();
    }

    /** The question's field on the page shown: its label (marked * when mandatory), input and error line. */
    private static ViewGroup field(SurveyActivity survey, String question) {
        // The exact label is tried first, then the mandatory form with " *"; the parent returned
        // holds label (0), input (1) and error line (2), as error() and type() expect.
        View page = survey.findViewById(R.id.survey_page_container);
        View label = withText(page, question);
        if (label == null)
            label = withText(page, question + " *");
        assertNotNull("no question " + question, label);
        return (ViewGroup) label.getParent();
    }

    /** The error line that the field shows, or null. */
    private static String error(ViewGroup field) {
        TextView line = (TextView) field.getChildAt(2);
        // A hidden error line gives null, so assertNull means no visible error, whatever text the
        // line holds.
        return line.getVisibility() == View.VISIBLE ? line.getText().toString() : null;
    }

    private static void click(ViewGroup field, String text) {
        // The first view in depth-first order whose text equals the option, such as "Fair", is
        // clicked.
        View view = withText(field, text);
        assertNotNull(text, view);
        view.performClick();
    }

    private static void type(ViewGroup field, String text) {
        ((EditText) field.getChildAt(1)).setText(text);
    }

    private static void next(SurveyActivity survey) {
        survey.findViewById(R.id.survey_next).performClick();
        SyncHost.idle();
    }

    private static String title(SurveyActivity survey) {
        return ((TextView) survey.findViewById(R.id.survey_page_title)).getText().toString();
    }

    /** The answer the review page shows for the question. */
    private static String reviewed(SurveyActivity survey, String question) {
        // The answer is the view with id value under the same parent as the question label; a
        // missing label throws NullPointerException.
        View name = withText(survey.findViewById(R.id.survey_review_container), question);
        return ((TextView) ((View) name.getParent()).findViewById(R.id.value)).getText().toString();
    }

    /**
     * Searches depth-first, the view itself before its children, returning the first match or
     * null.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
