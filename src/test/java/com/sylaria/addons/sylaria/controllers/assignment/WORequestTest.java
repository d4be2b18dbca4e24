/*
 * Drives the W/O Request list fragment in two scenarios: opening an empty list triggers one sync
 * and then shows the server's request, and a swipe refresh asks for a sync again. The second
 * scenario fills the new-request dialog, checks that the missing asset is refused, then saves,
 * attaches a photo through the image list screen, and syncs. It then reads the server back to
 * check the request's fields and that the photo arrived as a linked attachment. Navigation, list
 * access and sync counting come from ScreenTestBase; the row index found in shown("name") is
 * reused as the list child index.
 */
package com.sylaria.addons.sylaria.controllers.assignment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sylaria.R;
import com.sylaria.ScreenTestBase;
import com.sylaria.addons.sylaria.models.assignment.AssignmentRequest;
import com.sylaria.core.orm.ODataRow;
import com.sylaria.core.support.drawer.ODrawerItem;
import com.sylaria.testing.Fixtures;
import com.sylaria.testing.SyncHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import odoo.controls.OForm;
import odoo.helper.OdooClient;

import static com.sylaria.testing.Fixtures.field;
import static com.sylaria.testing.TestServer.searchRead;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The W/O Request screen (WORequest) against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class WORequestTest extends ScreenTestBase {

    @Before
    public void setUp() throws Exception {
        Fixtures.clearFileProviderCache();
        // The latitude later stored on a new request, "-6.2", comes from this fix.
        Fixtures.gpsFix(-6.2, 106.8);
    }

    @Test
    public void emptyListSyncsOnceShowsTheServersRequestAndSwipeSyncsAgain() throws Exception {
        login(false);
        openRequests();
        // An empty list must ask for exactly one sync of the requests authority; runPending
        // performs it, and settle lets the list show the rows it brought.
        assertEquals(1, syncRequests(AssignmentRequest.AUTHORITY));
        SyncHost.runPending(context());
        settle();
        // The index into shown("name") is reused as a list child index by text(); -1 makes the
        // assertion fail.
        int seeded = shown("name").indexOf("WR/2024/001");
        assertTrue(seeded >= 0);
        assertEquals("Check Valve V-202", text(seeded, R.id.info2));
        // The actual text is the failure message; only the "High - 2024-05-20" prefix is checked.
        assertTrue(text(seeded, R.id.info3), text(seeded, R.id.info3).startsWith("High - 2024-05-20"));

        // Reflection reads SwipeRefreshLayout's private mListener and calls onRefresh as a swipe
        // would, without touch events; renaming that field in the support library breaks this
        // line.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view(R.id.swipe_container))).onRefresh();
        assertEquals(1, syncRequests(AssignmentRequest.AUTHORITY));
    }

    @Test
    public void incompleteRequestIsRefusedAndCompleteOneWithPhotoReachesTheServer() throws Exception {
        login(true);
        openRequests();
        SyncHost.runPending(context());
        settle();
        AssignmentRequest requests = new AssignmentRequest(context(), null);
        // The count taken first lets the test prove that the refused save added no row.
        int before = requests.count(null, null);

        view(R.id.fabButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        OForm form = (OForm) dialog.findViewById(R.id.requestForm);
        ((EditText) field(form, "name").getChildAt(1)).setText("Leaking flange");
        // Only name is filled; the positive button must leave the dialog open, set an error on the
        // asset field, and add no row.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(dialog.isShowing());
        assertNotNull(((TextView) field(form, "id_asset").getChildAt(1)).getError());
        assertEquals(before, requests.count(null, null));

        // Tapping the asset value opens a list dialog; every item equal to "Gate Valve V-201" is
        // clicked, and equals only matches items that are Strings.
        field(form, "id_asset").getChildAt(1).performClick();
        ListView assets = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < assets.getCount(); i++) {
            if ("Gate Valve V-201".equals(assets.getAdapter().getItem(i)))
                assets.performItemClick(null, i, i);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(dialog.isShowing());
        // The saved row is found by name, and its latitude comes from the fix set in setUp.
        ODataRow row = requests.browse(null, "name = ?", new String[]{"Leaking flange"});
        assertEquals("-6.2", row.getString("latitude"));
        assertTrue(shown("name").contains("Leaking flange"));

        // Tapping the new row must start WOReqImageList with the request's local _id as an extra;
        // Robolectric does not start it, so the test builds it from that intent.
        shadowOf(list().getWrappedList()).performItemClick(shown("name").indexOf("Leaking flange"));
        Intent images = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(WOReqImageList.class.getName(), images.getComponent().getClassName());
        assertEquals((int) row.getInt("_id"), images.getIntExtra("_id", 0));
        Activity imageList = Robolectric.buildActivity(WOReqImageList.class, images).setup().get();
        // The FAB asks for a photo and answerCamera supplies it; the request's attachments then
        // hold exactly one row, whose name is used to find it on the server.
        imageList.getWindow().getDecorView().findViewById(R.id.fabButton).performClick();
        Fixtures.answerCamera(imageList);
        List<ODataRow> photos = requests.browse(row.getInt("_id")).getM2MRecord("attachments").browseEach();
        assertEquals(1, photos.size());
        String photoName = photos.get(0).getString("name");

        // After the sync, the server's record has asset id 3, user 2, and priority "low", which
        // the form never set.
        SyncHost.sync(context(), AssignmentRequest.AUTHORITY);
        OdooClient client = sServer.client();
        JSONObject remote = searchRead(client, "sylaria.assignment_request", "name", "Leaking flange").getJSONObject(0);
        assertEquals(3, remote.getJSONArray("id_asset").getInt(0));
        assertEquals(2, remote.getJSONArray("user_id").getInt(0));
        assertEquals("low", remote.getString("priority"));
        // The photo is on the server as an attachment of the request, linked to it.
        JSONObject photo = searchRead(client, "ir.attachment", "name", photoName).getJSONObject(0);
        assertEquals("sylaria.assignment_request", photo.getString("res_model"));
        assertFalse(photo.getString("datas").isEmpty());
        // The request's attachments list must begin with that attachment's id.
        assertEquals(photo.getInt("id"), remote.getJSONArray("attachments").getInt(0));
    }

    /** Launches the app and opens the "W/O Request" drawer entry. */
    private void openRequests() {
        // Every drawer item titled "W/O Request" is clicked, as the loop has no break; the
        // fragment check then confirms the screen changed.
        launch();
        ListView drawer = (ListView) mActivity.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getCount(); i++) {
            if ("W/O Request".equals(((ODrawerItem) drawer.getItemAtPosition(i)).getTitle())) {
                shadowOf(drawer).performItemClick(i);
            }
        }
        settle();
        assertTrue(fragment() instanceof WORequest);
    }

    private String text(int position, int id) {
        // getChildAt only reaches rows the list has laid out, so positions past the visible rows
        // give null.
        return ((TextView) list().getWrappedList().getChildAt(position).findViewById(id)).getText().toString();
    }
}
