/*
 * Runs the photo flows against the TestServer class rule, which serves every test in the class.
 * Before each test, the file provider cache is cleared, the app logs in, and AsyncTasks are made
 * to run inline on the calling thread; after each test that override is lifted. One test captures
 * two photos on the Images tab of a recreated AssetDetails2, deletes one and uploads the other
 * through the menu. The other test captures in ImageList, lets an Asset sync upload it, and checks
 * that the sync downloads asset 1's image as its thumbnail. The helper methods find the image
 * fragment, its rows and the toolbar.
 */
package com.sylaria.addons.sylaria.controllers.asset;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sylaria.R;
import com.sylaria.addons.sylaria.models.asset.Asset;
import com.sylaria.base.addons.ir.IrAttachment;
import com.sylaria.base.addons.ir.feature.OFileManager;
import com.sylaria.core.orm.ODataRow;
import com.sylaria.core.orm.OModel;
import com.sylaria.testing.Fixtures;
import com.sylaria.testing.LoginHelper;
import com.sylaria.testing.SyncHost;
import com.sylaria.testing.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import odoo.helper.OdooClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Photos on the Images tab (capture, delete, upload), ImageList's photos uploaded by an
 * Asset sync and its thumbnail download, against the stand-in server (WOReqImageList: WORequestTest).
 */
@RunWith(RobolectricTestRunner.class)
public class AssetImagesTest {
    @ClassRule
    public static final TestServer sServer = new TestServer();
    private Context mContext;

    @Before
    public void login() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        Fixtures.clearFileProviderCache();
        LoginHelper.login(sServer.url(), "sylaria", "admin", "admin");
        // With inline execution, any AsyncTask work is done by the time the call that started it
        // returns, so assertions can follow at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void restoreExecutor() {
        // Lifts the inline executor set in login.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    @Test
    public void imagesTabCapturesDeletesAndUploads() throws Exception {
        // The sync brings in server records, so the asset with server id 2 exists locally.
        sync(Asset.AUTHORITY);
        Asset asset = new Asset(mContext, null);
        ODataRow row = asset.browse(null, "id = ?", new String[]{"2"});
        // Re-created as a rotation does: the camera's result reaches the restored image tab.
        FragmentActivity details = Robolectric.buildActivity(AssetDetails2.class,
                new Intent().putExtras(row.getPrimaryBundleData())).setup().recreate().get();
        ((ViewPager) details.findViewById(R.id.pager)).setCurrentItem(1);
        SyncHost.idle();
        captureDeleteAndUpload(details, asset, row.getInt("_id"), "sylaria.asset");
    }

    @Test
    public void assetSyncUploadsPhotosAndDownloadsThumbnails() throws Exception {
        sync(Asset.AUTHORITY);
        Asset asset = new Asset(mContext, null);
        int assetId = asset.browse(null, "id = ?", new String[]{"4"}).getInt("_id");
        FragmentActivity list = Robolectric.buildActivity(ImageList.class,
                new Intent().putExtra("_id", assetId)).setup().get();
        // The photo is stored locally first; the next Asset sync must upload it and link it to
        // record 4.
        String name = capture(list);
        sync(Asset.AUTHORITY);
        assertLinkedOnServer(name, "sylaria.asset", 4);

        // Seed asset 1 has an image attachment on the server only: the sync downloads it.
        ODataRow pump = asset.browse(null, "id = ?", new String[]{"1"});
        String thumb = pump.getString("thumb_img");
        // After the sync, thumb_img holds a file: uri, and it is the same uri as the downloaded
        // attachment's file_uri.
        assertTrue(thumb, thumb.startsWith("file:"));
        ODataRow image = pump.getM2MRecord("attachments").browseEach().get(0);
        assertEquals(thumb, image.getString("file_uri"));
        File file = new File(Uri.parse(thumb).getPath());
        // The downloaded file has the byte count the test server sends.
        assertEquals(73, file.length());
        // Asset 4 also gets a file: thumbnail, taken from its uploaded photo.
        assertTrue(asset.browse(assetId).getString("thumb_img").startsWith("file:"));
    }

    /**
     * On the image list of the activity: takes two photos, deletes the second, uploads through
     * the menu; the server then holds the first linked to the record.
     */
    private void captureDeleteAndUpload(FragmentActivity activity, OModel model, int localId,
                                        String modelName) throws Exception {
        String kept = capture(activity);
        String deleted = capture(activity);
        ListView list = imageList(activity);
        // New photos are added at the end, so the second capture is the last row.
        assertEquals(deleted, rowName(list, list.getCount() - 1));
        int count = list.getCount();
        // Deleting removes the last row and its attachment row; the kept photo becomes the last
        // row again.
        rowView(list, count - 1).findViewById(R.id.btnDelete).performClick();
        SyncHost.idle();
        assertEquals(count - 1, list.getCount());
        assertEquals(kept, rowName(list, list.getCount() - 1));
        IrAttachment attachments = new IrAttachment(mContext, null);
        assertNull(attachments.browse(null, "name = ?", new String[]{deleted}));

        // The toolbar is found by walking the decor view, so the same helper works for either
        // activity.
        Toolbar toolbar = findToolbar(activity.getWindow().getDecorView());
        assertNotNull("menu_sync_attachment offered",
                toolbar.getMenu().findItem(R.id.menu_sync_attachment));
        // Calls the menu item's handler just as a tap would.
        toolbar.getMenu().performIdentifierAction(R.id.menu_sync_attachment, 0);
        SyncHost.idle();
        // The record is looked up on the server by its server id. The local attachment then takes
        // the server's id, and the local many2many ids of the record include it.
        int serverId = assertLinkedOnServer(kept, modelName, model.selectServerId(localId));
        assertEquals(serverId, (int) attachments.browse(null, "name = ?", new String[]{kept}).getInt("id"));
        assertTrue(model.browse(localId).getM2MRecord("attachments").getRelIds().contains(serverId));
    }

    /** Clicks the FAB, answers the camera with PHOTO and returns the new row's name. */
    private String capture(FragmentActivity activity) throws Exception {
        ListView list = imageList(activity);
        int before = list.getCount();
        imageFragment(activity).getView().findViewById(R.id.fabButton).performClick();
        ShadowActivity.IntentForResult camera = Fixtures.answerCamera(activity);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The request code is asserted because the result is routed back to the fragment by it.
        assertEquals(111, camera.requestCode);
        // The FileProvider uri names a file of files/images/ (res/xml/image_paths).
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(OFileManager.FILE_PROVIDER_AUTHORITY, output.getAuthority());
        // Each capture adds one row, at the index the count had before.
        assertEquals(before + 1, list.getCount());
        String name = rowName(list, before);
        assertTrue(name, name.startsWith("IMG_") && name.endsWith(".jpg"));
        return name;
    }

    /** Asserts the server holds the named attachment linked to the record; returns its id. */
    private int assertLinkedOnServer(String name, String model, int recordId) throws Exception {
        OdooClient client = sServer.client();
        JSONArray found = TestServer.searchRead(client, "ir.attachment", "name", name);
        // Exactly one attachment with this name must exist; non-empty datas means the file's bytes
        // reached the server.
        assertEquals(name, 1, found.length());
        JSONObject attachment = found.getJSONObject(0);
        assertEquals(model, attachment.getString("res_model"));
        assertFalse(attachment.getString("datas").isEmpty());
        // Reads only the record's attachments field, passing the ids as the list [recordId].
        JSONArray record = (JSONArray) client.callKw(model, "read",
                new JSONArray().put(new JSONArray().put(recordId)),
                new JSONObject().put("fields", new JSONArray().put("attachments")));
        // The id must be a whole element, bounded by [ or , and by , or ]; so id 1 does not match
        // the list [12].
        assertTrue(record.toString(), record.getJSONObject(0).getJSONArray("attachments").toString()
                .matches(".*[\\[,]" + attachment.getInt("id") + "[,\\]].*"));
        return attachment.getInt("id");
    }

    private void sync(String authority) throws Exception {
        SyncHost.sync(mContext, authority);
        // The inline executor is set again after every sync, so later AsyncTasks in the test also
        // run inline.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static Fragment imageFragment(FragmentActivity activity) {
        // Returns the first AssetImageListFragment; otherwise the test fails with a message that
        // names the activity.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AssetImageListFragment)
                return fragment;
        }
        throw new AssertionError("no image list in " + activity);
    }

    private static ListView imageList(FragmentActivity activity) {
        return (ListView) imageFragment(activity).getView().findViewById(R.id.listView);
    }

    private static View rowView(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // A null convertView gives a freshly built row for any position, on screen or not.
        return adapter.getView(position, null, list);
    }

    private static String rowName(ListView list, int position) {
        return ((TextView) rowView(list, position).findViewById(R.id.fileName)).getText().toString();
    }

    /**
     * Depth-first search that returns the first Toolbar in child order, or null when there is
     * none.
     */
    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar)
            return (Toolbar) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = findToolbar(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
