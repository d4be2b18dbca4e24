/*
 * Exercises the app's models against the local database under Robolectric. Each test writes rows
 * with insert or update and reads them back with browse, so the assertions see what was actually
 * stored rather than what was passed in. Values are built with Fixtures.values from name/value
 * pairs. The context and Asset fields belong to the test instance, and JUnit makes a new instance
 * for each test method.
 */
package com.sylaria.core.orm;

import android.content.Context;

import com.sylaria.addons.sylaria.models.asset.Asset;
import com.sylaria.addons.sylaria.models.asset.AssetCategory;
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

    /**
     * Collects one column from each row, in row order; used to compare the related rows of a
     * many-to-many column by name.
     */
    private List<String> names(List<ODataRow> rows, String column) {
        List<String> names = new ArrayList<>();
        for (ODataRow row : rows)
            names.add(row.getString(column));
        return names;
    }

    @Test
    public void insertAppliesColumnDefaults() {
        // insert returns the new local id, so browsing that id shows the columns that were filled
        // without being passed, which here is every column except name.
        ODataRow row = mAsset.browse(mAsset.insert(values("name", "Pump")));
        assertEquals("draft", row.getString("state"));
        // Boolean columns come back through getString as the text "true" or "false".
        assertEquals("true", row.getString("active"));
        assertEquals("false", row.getString("thumb_img"));
    }

    @Test
    public void manyToOneHoldsRelatedLocalId() {
        int category = new AssetCategory(mContext, null).insert(values("name", "Valves"));
        ODataRow row = mAsset.browse(mAsset.insert(values("name", "V-1", "category_id", category)));
        // The column keeps the local id that the category insert returned, and category_name is
        // read from that related row.
        assertEquals(category, (int) row.getInt("category_id"));
        assertEquals("Valves", row.getString("category_name"));
    }

    @Test
    public void manyToManyKeepsRelatedIds() {
        IrAttachment attachment = new IrAttachment(mContext, null);
        int image = attachment.insert(values("name", "front.png", "file_type", "image/png"));
        attachment.update(image, values("id", image));
        int asset = mAsset.insert(values("name", "P-1", "attachments", new ArrayList<>(Arrays.asList(image))));
        ODataRow row = mAsset.browse(asset);
        assertEquals(Arrays.asList(image), row.getM2MRecord("attachments").getRelIds());
        assertEquals(Arrays.asList("front.png"), names(row.getM2MRecord("attachments").browseEach(), "name"));
        // Linking an image/png attachment is enough for the row to report has_thumbnail as "true".
        assertEquals("true", row.getString("has_thumbnail"));
    }

    @Test
    public void functionalColumnsComputedFromSavedValues() {
        Survey survey = new Survey(mContext, null);
        assertEquals("Pump check", survey.browse(survey.insert(values("title", "Pump check"))).getString("name"));

        Question question = new Question(mContext, null);
        int id = question.insert(values("question", "Overall condition"));
        // name is recomputed from the updated question text, not only on insert.
        question.update(id, values("question", "Noise level"));
        assertEquals("Noise level", question.browse(id).getString("name"));
    }
}
