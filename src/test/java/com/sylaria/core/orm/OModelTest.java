package com.sylaria.core.orm;

import android.content.Context;
import android.database.Cursor;

import com.sylaria.addons.sylaria.models.asset.Asset;
import com.sylaria.addons.sylaria.models.asset.AssetCategory;
import com.sylaria.addons.sylaria.models.assignment.Assignment;
import com.sylaria.addons.sylaria.models.assignment.AssignmentLine;
import com.sylaria.addons.sylaria.models.survey.Page;
import com.sylaria.addons.sylaria.models.survey.Question;
import com.sylaria.addons.sylaria.models.survey.Survey;
import com.sylaria.base.addons.ir.IrAttachment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.sylaria.testing.Fixtures.values;
import static org.junit.Assert.assertEquals;

/**
 * Local storage through the app's own models.
 */
@RunWith(RobolectricTestRunner.class)
public class OModelTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Asset mAsset = new Asset(mContext, null);

    private List<String> names(List<ODataRow> rows, String column) {
        List<String> names = new ArrayList<>();
        for (ODataRow row : rows) names.add(row.getString(column));
        return names;
    }

    @Test
    public void insertAppliesColumnDefaults() {
        ODataRow row = mAsset.browse(mAsset.insert(values("name", "Pump")));
        assertEquals("draft", row.getString("state"));
        assertEquals("true", row.getString("active"));
        assertEquals("false", row.getString("thumb_img"));
    }

    @Test
    public void manyToOneHoldsRelatedLocalId() {
        int category = new AssetCategory(mContext, null).insert(values("name", "Valves"));
        ODataRow row = mAsset.browse(mAsset.insert(values("name", "V-1", "category_id", category)));
        assertEquals(category, (int) row.getInt("category_id"));
        assertEquals("Valves", row.getString("category_name"));
    }

    @Test
    public void oneToManyListsRowsOfRelatedColumn() {
        Assignment assignment = new Assignment(mContext, null);
        AssignmentLine line = new AssignmentLine(mContext, null);
        int wo = assignment.insert(values("name", "WO/1"));
        int other = assignment.insert(values("name", "WO/2"));
        line.insert(values("assign_id", wo, "state", "assigned"));
        line.insert(values("assign_id", wo));
        line.insert(values("assign_id", other));
        assertEquals(2, assignment.selectOneToMany("line_ids", wo).size());

        Survey survey = new Survey(mContext, null);
        Page page = new Page(mContext, null);
        int pumps = survey.insert(values("title", "Pumps"));
        page.insert(values("title", "General", "survey_id", pumps));
        page.insert(values("title", "Other", "survey_id", survey.insert(values("title", "Valves"))));
        assertEquals(Arrays.asList("General"), names(survey.selectOneToMany("page_ids", pumps), "title"));
    }

    @Test
    public void manyToManyKeepsRelatedIdsAndSwapsThem() {
        IrAttachment attachment = new IrAttachment(mContext, null);
        int image = attachment.insert(values("name", "front.png", "file_type", "image/png"));
        attachment.update(image, values("id", image));
        int asset = mAsset.insert(values("name", "P-1", "attachments", new ArrayList<>(Arrays.asList(image))));
        ODataRow row = mAsset.browse(asset);
        assertEquals(Arrays.asList(image), row.getM2MRecord("attachments").getRelIds());
        assertEquals(Arrays.asList("front.png"), names(row.getM2MRecord("attachments").browseEach(), "name"));
        assertEquals("true", row.getString("has_thumbnail"));

        attachment.update(image, values("id", 57));
        mAsset.updateManyToManyRecord("attachments", asset, image, 57);
        assertEquals(Arrays.asList(57), row.getM2MRecord("attachments").getRelIds());
        assertEquals(Arrays.asList("front.png"), names(row.getM2MRecord("attachments").browseEach(), "name"));
    }

    @Test
    public void functionalColumnsComputedFromSavedValues() {
        int asset = mAsset.insert(values("name", "P-2", "category_id", new ArrayList<Object>(Arrays.asList(3, "Pumps"))));
        assertEquals("Pumps", mAsset.browse(asset).getString("category_name"));

        Survey survey = new Survey(mContext, null);
        assertEquals("Pump check", survey.browse(survey.insert(values("title", "Pump check"))).getString("name"));

        Question question = new Question(mContext, null);
        int id = question.insert(values("question", "Overall condition"));
        question.update(id, values("question", "Noise level"));
        assertEquals("Noise level", question.browse(id).getString("name"));
    }

    @Test
    public void selectFiltersAndOrders() {
        for (String name : new String[]{"B pump", "C valve", "A pump"}) mAsset.insert(values("name", name));
        List<ODataRow> rows = mAsset.select(null, "name like ?", new String[]{"%pump%"}, "name asc");
        assertEquals(Arrays.asList("A pump", "B pump"), names(rows, "name"));
    }

    @Test
    public void deleteByTempDataFlag() {
        mAsset.insert(values("isTempData", true));
        mAsset.insert(values("isTempData", true));
        mAsset.insert(values("name", "Kept"));
        mAsset.delete("isTempData = ?", new String[]{"true"});
        assertEquals(Arrays.asList("Kept"), names(mAsset.select(), "name"));
    }

    @Test
    public void assetsListQueryThroughContentResolver() {
        mAsset.insert(values("name", "Pump P-101", "code_reference", "P-101"));
        mAsset.insert(values("name", "Intake", "code_reference", "P-102"));
        mAsset.insert(values("name", "Valve", "code_reference", "V-201"));
        Cursor cursor = mContext.getContentResolver().query(mAsset.uri(), null,
                "(name like ?) OR (code_reference like ?)", new String[]{"%P-10%", "%P-10%"}, "name asc");
        List<String> found = new ArrayList<>();
        while (cursor.moveToNext()) found.add(cursor.getString(cursor.getColumnIndex("name")));
        cursor.close();
        assertEquals(Arrays.asList("Intake", "Pump P-101"), found);
    }
}
