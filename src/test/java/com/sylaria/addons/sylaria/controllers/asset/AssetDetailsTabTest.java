/*
 * Exercises AssetInfoFragment, the Details tab of AssetDetails2. When started with no extras, the
 * screen creates a temporary asset row (isTempData "true") and opens it in edit mode. Saving turns
 * that same row into a real asset, while cancel or back deletes it. When started with an existing
 * asset's extras, the screen opens read-only, and the edit menu switches it to edit mode. Other
 * tests cover the barcode scanner round trip and the location change dialog, which writes a
 * LocationHistory move only when confirmed.
 */
package com.sylaria.addons.sylaria.controllers.asset;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.integration.android.IntentIntegrator;
import com.sylaria.OdooActivity;
import com.sylaria.R;
import com.sylaria.addons.sylaria.controllers.surveys.SurveyActivity;
import com.sylaria.addons.sylaria.models.location.LocationHistory;
import com.sylaria.base.addons.res.ResCompany;
import com.sylaria.base.addons.res.ResUsers;
import com.sylaria.core.orm.ODataRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import odoo.controls.OField;
import odoo.controls.OForm;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static com.sylaria.testing.Fixtures.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AssetDetails2's Details tab (AssetInfoFragment), started as the Assets list starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetDetailsTabTest extends AssetScreenTestBase {

    /**
     * Looks the fragment up each time, so it returns the current view after any rebuild.
     */
    private View infoView(AssetDetails2 activity) {
        return fragment(activity, AssetInfoFragment.class).getView();
    }

    private OForm editForm(AssetDetails2 activity) {
        return (OForm) infoView(activity).findViewById(R.id.formEdit);
    }

    /**
     * isTempData is matched as the string "true" because it is passed as a string selection
     * argument.
     */
    private List<ODataRow> tempRows() {
        return mAsset.select(null, "isTempData = ?", new String[]{"true"});
    }

    /**
     * Inserts an asset at warehouse A with coordinates, and returns the extras the Assets list
     * would pass when opening it.
     */
    private Bundle existingAsset() {
        int id = insert(mAsset, "name", "Crane", "code_reference", "C-1", "location_id", mWarehouseA,
                "latitude", "1.5", "longitude", "2.5");
        return mAsset.browse(id).getPrimaryBundleData();
    }

    @Test
    public void fabOpensTemporaryAssetInEditModeWithDeviceLocation() {
        OdooActivity home = start(OdooActivity.class, null);
        home.findViewById(R.id.fabButton).performClick();
        // The home screen's FAB intent is replayed by startWith, so the screen starts exactly as
        // the app starts it.
        Intent fab = shadowOf(home).getNextStartedActivity();
        assertEquals(AssetDetails2.class.getName(), fab.getComponent().getClassName());
        AssetDetails2 activity = startWith(AssetDetails2.class, fab);
        // Opening a new asset creates exactly one temporary row.
        assertEquals(1, tempRows().size());
        View view = infoView(activity);
        assertEquals(View.VISIBLE, view.findViewById(R.id.editingLayout).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.viewingLayout).getVisibility());
        // The edit fields come prefilled with 48.8566 and 2.3522; the same latitude is later
        // stored on save and on a location move.
        assertEquals("48.8566", ((OField) view.findViewById(R.id.latitude)).getValue());
        assertEquals("2.3522", ((OField) view.findViewById(R.id.longitude)).getValue());
    }

    @Test
    public void saveNeedsNameThenStoresAndShowsReadOnly() {
        AssetDetails2 activity = start(AssetDetails2.class, null);
        // Even with null extras a temporary row exists; its _id follows the asset through the
        // save.
        int tempId = tempRows().get(0).getInt("_id");
        OField name = field(editForm(activity), "name");

        clickMenu(activity, R.id.menu_save);
        // Saving with an empty name puts an error on the name editor and leaves the row temporary;
        // its name column reads "false" at that point.
        assertNotNull(((EditText) valueView(name)).getError());
        ODataRow row = mAsset.browse(tempId);
        assertTrue(row.getBoolean("isTempData"));
        assertEquals("false", row.getString("name"));

        type(name, "Pump 7");
        type(field(editForm(activity), "code_reference"), "P-7");
        clickMenu(activity, R.id.menu_save);
        // Once saved, the asset is the same row as before, so tempId still finds it, now with
        // isTempData cleared.
        row = mAsset.browse(tempId);
        assertEquals("Pump 7", row.getString("name"));
        assertFalse(row.getBoolean("isTempData"));
        // many2one columns hold the local rows of the signed-in user and company
        assertEquals(1, new ResCompany(mApp, null).selectServerId(row.getInt("company_id")));
        // Same pattern for the owner: user_id holds the local row of the user whose server id is
        // 2.
        assertEquals(2, new ResUsers(mApp, null).selectServerId(row.getInt("user_id")));
        assertEquals("48.8566", row.getString("latitude"));
        View view = infoView(activity);
        assertEquals(View.VISIBLE, view.findViewById(R.id.viewingLayout).getVisibility());
        assertEquals("Pump 7", text(view, R.id.name));
        assertEquals("P-7", text(view, R.id.code_reference));

        // The survey menu starts SurveyActivity for a result and passes the saved asset's _id.
        clickMenu(activity, R.id.menu_survey);
        ShadowActivity.IntentForResult survey = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SurveyActivity.class.getName(), survey.intent.getComponent().getClassName());
        assertEquals(tempId, survey.intent.getIntExtra("_id", -1));
    }

    @Test
    public void editExistingAssetFromAssetsListUpdatesItAndTheList() throws Exception {
        int id = existingAsset().getInt("_id");
        OdooActivity home = start(OdooActivity.class, null);
        StickyListHeadersListView assets = (StickyListHeadersListView) home.findViewById(R.id.listview);
        // The list loads asynchronously; the test waits until its single asset row is present.
        waitFor(() -> assets.getAdapter() != null && assets.getAdapter().getCount() == 1);
        // Clicking row 0 starts AssetDetails2; that intent is then replayed.
        assets.getWrappedList().performItemClick(null, 0, 0);
        AssetDetails2 activity = startWith(AssetDetails2.class, shadowOf(home).getNextStartedActivity());
        View view = infoView(activity);
        assertEquals("Crane", text(view, R.id.name));
        // Read-only mode shows the location's name in the detail form, not its id.
        assertEquals("Warehouse A", shown((OForm) view.findViewById(R.id.detailWrapperForm), "location_id"));

        clickMenu(activity, R.id.menu_edit);
        type(field(editForm(activity), "code_reference"), "C-2");
        clickMenu(activity, R.id.menu_save);
        assertEquals("C-2", mAsset.browse(id).getString("code_reference"));
        assertEquals("C-2", text(view, R.id.code_reference));
        // The Assets list behind the screen reloads asynchronously, so the test waits for the
        // row's info1 to show the new code.
        waitFor(() -> "C-2".equals(text(assets.getAdapter().getView(0, null, assets), R.id.info1)));
    }

    @Test
    public void cancelAndBackDropTemporaryRows() {
        AssetDetails2 activity = start(AssetDetails2.class, null);
        // Cancel deletes the temporary row.
        clickMenu(activity, R.id.menu_cancel);
        assertEquals(0, tempRows().size());

        // Every new start makes a fresh temporary row, and back removes it just as cancel does.
        activity = start(AssetDetails2.class, null);
        assertEquals(1, tempRows().size());
        activity.onBackPressed();
        assertEquals(0, tempRows().size());
    }

    @Test
    public void barcodeButtonAndFieldStartScannerAndResultLandsInField() {
        AssetDetails2 activity = start(AssetDetails2.class, null);
        ShadowActivity shadow = shadowOf(activity);
        OField barcode = (OField) infoView(activity).findViewById(R.id.barcode_edit);

        // Both the barcode field and the scan button start the scanner with
        // IntentIntegrator.REQUEST_CODE.
        barcode.performClick();
        assertEquals(IntentIntegrator.REQUEST_CODE, shadow.getNextStartedActivityForResult().requestCode);
        infoView(activity).findViewById(R.id.barcodeScan).performClick();
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);

        // The scan result has spaces on both sides; the field receives the value trimmed.
        shadow.receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", " 4006381333931 "));
        idle();
        assertEquals("4006381333931", barcode.getValue());
    }

    @Test
    public void locationChangeAsksForMoveOkRecordsItCancelKeepsOld() {
        Bundle extras = existingAsset();
        AssetDetails2 activity = start(AssetDetails2.class, extras);
        clickMenu(activity, R.id.menu_edit);
        OField location = (OField) infoView(activity).findViewById(R.id.location_edit);
        LocationHistory history = new LocationHistory(mApp, null);

        valueView(location).performClick();
        pickItem("Warehouse B");
        // Declining the move dialog puts the location back to warehouse A and writes no history.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(mWarehouseA, location.getValue());
        assertTrue(history.select().isEmpty());

        valueView(location).performClick();
        pickItem("Warehouse B");
        ((EditText) latestDialog().findViewById(R.id.location_note)).setText("Moved for repair");
        // Confirming sets warehouse B and records exactly one move, in state "process", from A to
        // B, with the prefilled latitude as its destination.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(mWarehouseB, location.getValue());
        List<ODataRow> moves = history.select();
        assertEquals(1, moves.size());
        ODataRow move = moves.get(0);  // the move: asset, from, to, state, device position, note
        assertEquals(extras.getInt("_id"), (int) move.getInt("asset_id"));
        assertEquals(mWarehouseA, (int) move.getInt("location_source"));
        assertEquals(mWarehouseB, (int) move.getInt("location_destination"));
        assertEquals("process", move.getString("state"));
        assertEquals("48.8566", move.getString("dest_latitude"));
        assertEquals("Moved for repair", move.getString("description"));

        // The asset's own location_id is checked only after the save.
        clickMenu(activity, R.id.menu_save);
        assertEquals(mWarehouseB, (int) mAsset.browse(extras.getInt("_id")).getInt("location_id"));
    }
}
