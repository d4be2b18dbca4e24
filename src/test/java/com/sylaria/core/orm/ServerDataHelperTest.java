package com.sylaria.core.orm;

import android.content.Context;

import com.sylaria.addons.sylaria.models.asset.Asset;
import com.sylaria.addons.sylaria.models.asset.AssetCategory;
import com.sylaria.core.utils.OdooRecordUtils;
import com.sylaria.testing.Fixtures;
import com.sylaria.testing.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import odoo.helper.ODomain;
import odoo.helper.ORecordValues;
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

    private static JSONObject readOne(OModel model, int id) throws OdooException {
        return model.getServerDataHelper().read(Arrays.asList(id), null).optJSONObject(0);
    }

    @Test
    public void createOnServerAddsServerRecord() throws Exception {
        AssetCategory category = new AssetCategory(mContext, null);
        ORecordValues values = new ORecordValues();
        values.put("name", "Hoses");
        int id = category.getServerDataHelper().createOnServer(values);
        JSONArray found = category.getServerDataHelper()
                .searchRead(new ODomain().add("name", "=", "Hoses"), null, 0);
        assertEquals(1, found.length());
        assertEquals(id, found.getJSONObject(0).getInt("id"));
    }

    @Test
    public void updateOnServerWritesServerRecord() throws Exception {
        AssetCategory category = new AssetCategory(mContext, null);
        ORecordValues values = new ORecordValues();
        values.put("name", "Valves and Fittings");
        assertEquals(true, category.getServerDataHelper().updateOnServer(values, 2) > -1);
        assertEquals("Valves and Fittings", readOne(category, 2).getString("name"));
    }

    @Test
    public void manyToOneArrivesAsIdAndName() throws Exception {
        // A category made on the phone first, so local _ids and server ids differ
        OValues local = new OValues();
        local.put("name", "Local only");
        new AssetCategory(mContext, null).insert(local);
        Asset asset = new Asset(mContext, null);
        JSONObject record = readOne(asset, 1);
        JSONArray category = record.getJSONArray("category_id");
        assertEquals(1, category.getInt(0));
        assertEquals("Pumps", category.getString(1));

        ODataRow row = asset.browse(asset.storeServerRecord(record));
        assertEquals("Pumps", row.getString("category_name"));
        assertEquals(2, (int) row.getInt("category_id"));
        assertEquals(1, new AssetCategory(mContext, null).selectServerId(row.getInt("category_id")));
        assertEquals(1, OdooRecordUtils.createRecordValues(asset, row).get("category_id"));
    }
}
