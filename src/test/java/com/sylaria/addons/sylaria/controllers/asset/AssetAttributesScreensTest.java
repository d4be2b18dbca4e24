/*
 * Checks the three places that list an asset's attribute values: the Attributes tab of
 * AssetDetails2, the AssetDetails screen and the Attributes activity. Each test starts one of them
 * with the extras of the same fixture asset. Setup inserts two attribute definitions, the asset
 * "Crane" at warehouse A, and a single Color value, so every list starts with one row. The lists
 * fill in asynchronously, so tests poll them with waitFor(rows(...)). addWeightWithFab is the
 * shared add-a-value flow; it relies on Weight being the second attribute.
 */
package com.sylaria.addons.sylaria.controllers.asset;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.daimajia.slider.library.SliderLayout;
import com.sylaria.R;
import com.sylaria.addons.sylaria.models.asset.AssetAttributes;
import com.sylaria.addons.sylaria.models.asset.AttributeValue;
import com.sylaria.base.addons.ir.IrAttachment;
import com.sylaria.base.addons.res.ResUsers;
import com.sylaria.core.orm.OM2MRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.concurrent.Callable;

import odoo.controls.OForm;

import static com.sylaria.testing.Fixtures.field;
import static com.sylaria.testing.Fixtures.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Attributes tab of AssetDetails2, and the AssetDetails and Attributes activities
 * started with an asset's _id.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetAttributesScreensTest extends AssetScreenTestBase {
    /**
     * The attribute value model, kept so tests can count or delete the value rows.
     */
    private AttributeValue mValues;
    /**
     * Local _id of the Crane asset.
     */
    private int mCrane;
    /**
     * The asset's primary bundle data; every activity under test is started with these extras.
     */
    private Bundle mExtras;

    @Before
    public void setUpAssetWithOneAttribute() {
        AssetAttributes attributes = new AssetAttributes(mApp, null);
        int color = insert(attributes, "name", "Color");
        // Weight is inserted second, so it sits at spinner position 1 in addWeightWithFab, after
        // Color at 0.
        insert(attributes, "name", "Weight");
        mCrane = insert(mAsset, "name", "Crane", "code_reference", "C-1", "location_id", mWarehouseA,
                "latitude", "1.5", "longitude", "2.5");
        mExtras = mAsset.browse(mCrane).getPrimaryBundleData();
        mValues = new AttributeValue(mApp, null);
        // Only the Color value exists, so each list starts with exactly one row: Color, Red,
        // Paint.
        insert(mValues, "id_attribute", color, "asset_id", mCrane, "value", "Red", "description", "Paint");
    }

    /**
     * Returns a condition to poll rather than a result, because the loader sets the adapter later;
     * a null adapter counts as not ready yet.
     */
    private static Callable<Boolean> rows(ListView list, int count) {
        return () -> list.getAdapter() != null && list.getAdapter().getCount() == count;
    }

    /** Checks the list's rows (name, value, description) after the loader has delivered. */
    private static void assertRow(ListView list, int position, String name, String value,
                                  String description) {
        // Builds a fresh row with a null convertView, so the check does not depend on which rows
        // are on screen.
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(name, text(row, R.id.name));
        assertEquals(value, text(row, R.id.value));
        assertEquals(description, text(row, R.id.description));
    }

    /** The FAB opens AddAttributeDialog: Weight, "12 kg"; OK adds it to the list. */
    private void addWeightWithFab(View root, ListView list) throws Exception {
        root.findViewById(R.id.fabButton).performClick();
        ((Spinner) latestDialog().findViewById(R.id.attribute_spinner)).setSelection(1);
        ((EditText) latestDialog().findViewById(R.id.attribute_value)).setText("12 kg");
        // OK stores the value, so the Crane's value rows go from 1 to 2 before the list has
        // reloaded.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, mValues.count("asset_id = ?", new String[]{"" + mCrane}));
        waitFor(rows(list, 2));
    }

    @Test
    public void attributesTabListsValuesAndFabAddsOne() throws Exception {
        AssetDetails2 activity = start(AssetDetails2.class, mExtras);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        idle();
        View root = fragment(activity, AssetAttributesFragment.class).getView();
        ListView list = (ListView) root.findViewById(R.id.listview);
        waitFor(rows(list, 1));
        assertRow(list, 0, "Color", "Red", "Paint");

        addWeightWithFab(root, list);
        // After the add, the list's swipe container is still shown and not replaced by an empty
        // view.
        assertEquals(View.VISIBLE, root.findViewById(R.id.swipe_container).getVisibility());
    }

    @Test
    public void emptyAttributeTableRequestsOneSync() throws Exception {
        // Passing null, null removes every value row, not just the Crane's.
        mValues.delete(null, null);
        AssetDetails2 activity = start(AssetDetails2.class, mExtras);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        View root = fragment(activity, AssetAttributesFragment.class).getView();
        // The empty view appears once the loader finds no rows; by then exactly one sync for the
        // value authority has been asked for on the test account.
        waitFor(() -> root.findViewById(R.id.customer_no_items).getVisibility() == View.VISIBLE);
        ShadowContentResolver.Status status =
                ShadowContentResolver.getStatus(mAccount, AttributeValue.AUTHORITY);
        assertEquals(1, status.syncRequests);
    }

    @Test
    public void assetDetailsShowsAssetAttributesAndReloadsSliderAfterImages() throws Exception {
        // The screen is recreated after starting, so these checks hold for restored state too.
        AssetDetails activity = startAndRecreate(AssetDetails.class, mExtras);
        View root = activity.findViewById(R.id.parallaxScrollView);
        assertEquals("Crane", text(root, R.id.name));
        assertEquals("C-1", text(root, R.id.code_reference));
        assertEquals("Warehouse A", shown((OForm) activity.findViewById(R.id.customerForm), "location_id"));
        ListView list = (ListView) activity.findViewById(R.id.listview);
        waitFor(rows(list, 1));
        assertRow(list, 0, "Color", "Red", "Paint");

        clickMenu(activity, R.id.menu_edit);
        type(field((OForm) activity.findViewById(R.id.formEdit), "code_reference"), "C-9");
        // The capture button saves the edit first: the new code and the owner (the user with
        // server id 2) are in the database before any image exists.
        activity.findViewById(R.id.captureImage).performClick();
        assertEquals("C-9", mAsset.browse(mCrane).getString("code_reference"));
        assertEquals(2, new ResUsers(mApp, null).selectServerId(mAsset.browse(mCrane).getInt("user_id")));
        // ImageList is started for a result and is given the asset's _id.
        ShadowActivity.IntentForResult images = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageList.class.getName(), images.intent.getComponent().getClassName());
        assertEquals(mCrane, images.intent.getIntExtra("_id", -1));

        // What ImageList does: an image attachment of the asset, with its file on the phone.
        File photo = File.createTempFile("asset", ".png");
        IrAttachment attachments = new IrAttachment(mApp, null);
        int image = insert(attachments, "name", "photo.png", "file_type", "image/png",
                "mimetype", "image/png", "file_uri", "file://" + photo.getAbsolutePath());
        attachments.update(image, values("id", image));  // local-only rows carry their _id as id
        // Links the attachment to the Crane through its many2many "attachments" column.
        new OM2MRecord(mAsset, mAsset.getColumn("attachments"), mCrane).insertM2MRecords(image);
        // Returning RESULT_OK makes the screen reload its slider; the asset's thumb_img now refers
        // to the new file's name.
        shadowOf(activity).receiveResult(images.intent, Activity.RESULT_OK, null);
        idle();
        assertNotNull(((SliderLayout) activity.findViewById(R.id.slider)).getCurrentSlider());
        assertTrue(mAsset.browse(mCrane).getString("thumb_img").contains(photo.getName()));
    }

    @Test
    public void attributesActivityListsAndAddsValues() throws Exception {
        Attributes activity = startAndRecreate(Attributes.class, mExtras);
        assertEquals("Asset Attributes", activity.getSupportActionBar().getTitle().toString());
        ListView list = (ListView) activity.findViewById(R.id.listview);
        waitFor(rows(list, 1));
        assertRow(list, 0, "Color", "Red", "Paint");
        addWeightWithFab(activity.findViewById(R.id.fragment_container), list);
        // The added value shows up as the second row, with an empty description because none was
        // typed.
        assertRow(list, 1, "Weight", "12 kg", "");
    }
}
