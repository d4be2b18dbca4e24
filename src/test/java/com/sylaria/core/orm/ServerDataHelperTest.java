/*
 * Checks how a record read from the server over RPC is stored locally and turned back into server
 * values. All tests in the class share one SyncServer process, because the server is a ClassRule.
 * Before each test an account is added with that server's URL, database, login and user id.
 */
package com.sylaria.core.orm;

import android.content.Context;

import com.sylaria.addons.sylaria.models.asset.Asset;
import com.sylaria.addons.sylaria.models.asset.AssetCategory;
import com.sylaria.core.utils.OdooRecordUtils;
import com.sylaria.testing.Fixtures;
import com.sylaria.testing.TestServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import odoo.helper.OdooException;

import static org.junit.Assert.assertEquals;

/**
 * The RPC client side against the stand-in server started on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerDataHelperTest {

    @ClassRule
    public static final TestServer sServer = new TestServer();
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void addAccount() {
        Fixtures.addAccount("host", sServer.url(), "database", "sylaria", "login", "admin", "user_id", "2");
    }

    /**
     * Reads the record with that server id; optJSONObject gives null when the server returns no
     * record.
     */
    private static JSONObject readOne(OModel model, int id) throws OdooException {
        return model.getServerDataHelper().read(Arrays.asList(id), null).optJSONObject(0);
    }

    @Test
    public void manyToOneStoredAsLocalIdAndSentAsServerId() throws Exception {
        // A category made on the phone first, so local _ids and server ids differ
        OValues local = new OValues();
        local.put("name", "Local only");
        // This row takes local _id 1, so the server's category 1 must land under local _id 2 when
        // it is stored below. The assertions trace that: local 2 maps back to server 1, both
        // through selectServerId and in the values built for the server.
        new AssetCategory(mContext, null).insert(local);
        Asset asset = new Asset(mContext, null);
        JSONObject record = readOne(asset, 1);
        ODataRow row = asset.browse(asset.storeServerRecord(record));
        assertEquals("Pumps", row.getString("category_name"));
        assertEquals(2, (int) row.getInt("category_id"));
        assertEquals(1, new AssetCategory(mContext, null).selectServerId(row.getInt("category_id")));
        assertEquals(1, OdooRecordUtils.createRecordValues(asset, row).get("category_id"));
    }
}
