/*
 * Runs whole syncs through the app's own sync services with SyncHost and checks both ends: the
 * local models after a sync, and the server's records read back with a separate RPC client. The
 * server is a Rule, so every test gets a new process with fresh seed data. That is what makes
 * counts such as 6 assets, and server ids 2, 3 and 4, dependable. setUp signs in through the login
 * screen first, so there is a signed-in account for the syncs.
 */
package com.sylaria.core.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.sylaria.addons.sylaria.models.asset.Asset;
import com.sylaria.addons.sylaria.models.asset.AttributeValue;
import com.sylaria.addons.sylaria.models.assignment.Assignment;
import com.sylaria.addons.sylaria.models.location.LocationHistory;
import com.sylaria.addons.sylaria.models.survey.Label;
import com.sylaria.addons.sylaria.models.survey.Page;
import com.sylaria.addons.sylaria.models.survey.Survey;
import com.sylaria.core.orm.ODataRow;
import com.sylaria.core.orm.OValues;
import com.sylaria.testing.LoginHelper;
import com.sylaria.testing.SyncHost;
import com.sylaria.testing.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import odoo.helper.OdooClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Syncs run by the app's own services, as the host runs them (SyncHost), against a fresh
 * stand-in server per test.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Rule
    public final TestServer mServer = new TestServer();
    private OdooClient mClient;
    private Context mContext;
    private Asset mAsset;

    @Before
    public void setUp() throws Exception {
        LoginHelper.login(mServer.url(), "sylaria", "admin", "admin");
        mContext = RuntimeEnvironment.getApplication();
        mAsset = new Asset(mContext, null);
        mClient = mServer.client();
    }

    /**
     * Reads the asset with that server id straight from the server; the array is empty once the
     * record no longer exists there, which the delete test relies on.
     */
    private JSONArray serverAsset(int id) throws Exception {
        return (JSONArray) mClient.callKw("sylaria.asset", "read",
                new JSONArray().put(new JSONArray().put(id)), new JSONObject());
    }

    /**
     * Finds the first local asset with that name through a where clause.
     */
    private ODataRow localAsset(String name) {
        return mAsset.browse(null, "name = ?", new String[]{name});
    }

    @Test
    public void assetSyncBringsActiveAssetsAndRunsTheChain() throws Exception {
        // SyncHost returns every authority it ran, in order, so this list shows that the asset
        // sync alone leads to the five other syncs in exactly that order.
        List<String> ran = SyncHost.sync(mContext, Asset.AUTHORITY);
        assertEquals(Arrays.asList(Asset.AUTHORITY, AttributeValue.AUTHORITY, LocationHistory.AUTHORITY,
                Survey.AUTHORITY, Label.AUTHORITY, Page.AUTHORITY), ran);
        // Equal counts with and without the state filter mean every stored asset is active.
        assertEquals(6, mAsset.count("state = ?", new String[]{"active"}));
        assertEquals(6, mAsset.count(null, null));
        ODataRow pump = localAsset("Centrifugal Pump P-101");
        assertEquals("Pumps", pump.getString("category_name"));
        assertEquals("Main Plant", pump.getString("location_name"));
        assertEquals("Pump Inspection", pump.getString("survey_name"));
        assertEquals("Acme Pumps Ltd", pump.getString("partner_name"));
        assertEquals(6, new AttributeValue(mContext, null).count(null, null));
        assertEquals(2, new Survey(mContext, null).count(null, null));
        assertEquals(9, new Label(mContext, null).count(null, null));
        assertEquals(3, new Page(mContext, null).count(null, null));

        // Passes if any posted notification carries that big text; |= keeps a true once it is
        // found.
        boolean shown = false;
        for (Notification n : shadowOf((NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            shown |= "Asset Synchronization".equals(String.valueOf(n.extras.get(Notification.EXTRA_BIG_TEXT)));
        }
        assertTrue(shown);
    }

    @Test
    public void assignmentSyncTakesAssignedOnly() throws Exception {
        SyncHost.sync(mContext, Assignment.AUTHORITY);
        Assignment assignment = new Assignment(mContext, null);
        assertEquals(2, assignment.count(null, null));
        // Both stored assignments are in state assigned.
        assertEquals(2, assignment.count("state = ?", new String[]{"assigned"}));
    }

    @Test
    public void assetCreatedOnPhoneIsCreatedOnServer() throws Exception {
        OValues values = new OValues();
        values.put("name", "Phone Pump");
        values.put("state", "active");
        int localId = mAsset.insert(values);
        SyncHost.sync(mContext, Asset.AUTHORITY);
        // A row created locally has no server id until the sync sends it; after the sync,
        // selectServerId returns the id the server gave.
        int serverId = mAsset.selectServerId(localId);
        assertTrue(serverId > 0);
        assertEquals("Phone Pump", serverAsset(serverId).getJSONObject(0).getString("name"));
    }

    @Test
    public void assetEditedOnPhoneIsWrittenOnServer() throws Exception {
        SyncHost.sync(mContext, Asset.AUTHORITY);
        // The first sync pulls the seed data; the asset named here is server record 2, which the
        // last line reads back.
        ODataRow pump = localAsset("Booster Pump P-102");
        OValues values = new OValues();
        values.put("description", "Edited on the phone");
        mAsset.update(pump.getInt("_id"), values);
        SyncHost.sync(mContext, Asset.AUTHORITY);
        assertEquals("Edited on the phone", serverAsset(2).getJSONObject(0).getString("description"));
    }

    @Test
    public void assetDeletedOnPhoneIsDeletedOnServer() throws Exception {
        SyncHost.sync(mContext, Asset.AUTHORITY);
        mAsset.delete(localAsset("Gate Valve V-201").getInt("_id"));
        SyncHost.sync(mContext, Asset.AUTHORITY);
        // Server record 3 is the gate valve deleted locally; reading it now gives an empty array,
        // and the local count drops from 6 to 5.
        assertEquals(0, serverAsset(3).length());
        assertEquals(5, mAsset.count(null, null));
    }

    @Test
    public void serverEditComesDown() throws Exception {
        SyncHost.sync(mContext, Asset.AUTHORITY);
        // Renames server record 4 directly, outside the app, so only the second sync can bring the
        // change down; the local row found by the new name still carries server id 4.
        mClient.callKw("sylaria.asset", "write", new JSONArray().put(new JSONArray().put(4))
                .put(new JSONObject().put("name", "Check Valve Renamed")), new JSONObject());
        SyncHost.sync(mContext, Asset.AUTHORITY);
        assertEquals(4, localAsset("Check Valve Renamed").getInt("id").intValue());
    }
}
