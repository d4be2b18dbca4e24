/*
 * Drives the asset map and the work orders screen through the shared screen helpers, always
 * signing in with login(true) and then launching the home screen before any menu is used. The map
 * test adds one more asset that has coordinates. It then reads the markers back as the map's child
 * views and checks how they change with grouping and search. It also checks that tapping a marker
 * opens an asset, that refreshing asks for a sync, and that the list view comes back. The work
 * order test filters and groups the list, then opens a work order's assets.
 */
package com.sylaria.addons.sylaria.controllers;

import android.content.Intent;

import com.google.android.gms.maps.MapView;
import com.sylaria.R;
import com.sylaria.ScreenTestBase;
import com.sylaria.addons.sylaria.controllers.asset.AssetDetails2;
import com.sylaria.addons.sylaria.controllers.asset.Assets;
import com.sylaria.addons.sylaria.controllers.asset.AssetsMap;
import com.sylaria.addons.sylaria.controllers.assignment.Assignments;
import com.sylaria.addons.sylaria.models.asset.Asset;
import com.sylaria.core.orm.OValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map of the assets and the Work Orders screen, reached from OdooActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MapAndWorkOrdersTest extends ScreenTestBase {

    @Test
    public void mapShowsOneMarkerPerAssetRegroupsSyncsAndGoesBack() throws Exception {
        login(true);
        OValues values = new OValues();
        // Only a name and coordinates are set, so this asset joins the six that already exist, and
        // the map should show seven titles.
        values.put("name", "Uncategorised Meter M-1");
        values.put("latitude", "-6.1");
        values.put("longitude", "106.7");
        new Asset(context(), null).insert(values);
        launch();
        clickMenu(R.id.menu_map_view);
        assertTrue(fragment() instanceof AssetsMap);
        MapView map = (MapView) view(R.id.mapView);
        // Titles are compared as sets because the test makes no claim about the order of the
        // markers.
        assertEquals(new HashSet<>(Arrays.asList("Uncategorised Meter M-1", "Centrifugal Pump P-101",
                "Booster Pump P-102", "Gate Valve V-201", "Check Valve V-202", "Storage Tank T-301",
                "Dosing Pump P-103")), new HashSet<>(markers(map)));
        selectGrouping(1);
        // Grouping changes what the map draws: the seven titles above become six child views here.
        assertEquals(6, map.getChildCount());
        // The search matches by substring, so "P-10" keeps the three pump names that contain it.
        search("P-10");
        assertEquals(new HashSet<>(Arrays.asList("Centrifugal Pump P-101", "Booster Pump P-102",
                "Dosing Pump P-103")), new HashSet<>(markers(map)));
        // Tapping a marker opens that asset.
        map.getChildAt(0).performClick();
        Intent details = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(AssetDetails2.class.getName(), details.getComponent().getClassName());
        // The first marker's title must name the asset whose _id the intent carries; if the extra
        // were missing, the lookup would use 0.
        assertEquals(markers(map).get(0), new Asset(context(), null).getName(details.getIntExtra("_id", 0)));
        // The count is taken just before the click, so the assertion measures exactly one new
        // request.
        int before = syncRequests(Asset.AUTHORITY);
        view(R.id.fabRefresh).performClick();
        assertEquals(before + 1, syncRequests(Asset.AUTHORITY));
        clickMenu(R.id.menu_list_view);
        assertTrue(fragment() instanceof Assets);
    }

    @Test
    public void workOrdersListRegroupAndOpenTheirAssets() throws Exception {
        login(true);
        launch();
        openWorkOrders();
        assertTrue(fragment() instanceof Assignments);
        // Both work orders are listed, with 002 above 001.
        assertEquals(Arrays.asList("WO/2024/002", "WO/2024/001"), shown("name"));
        search("001");
        assertEquals(Arrays.asList("WO/2024/001"), shown("name"));
        // An empty search clears the filter, so both rows are there to be grouped.
        search("");
        selectGrouping(3);
        // Grouping option 3 gathers both rows under the assign_type "single", which gives one
        // header.
        assertEquals(Arrays.asList("single", "single"), shown("assign_type"));
        assertEquals("single", header());
        // The row is found by its name rather than by a fixed position, because grouping may
        // reorder the rows.
        shadowOf(list().getWrappedList()).performItemClick(shown("name").indexOf("WO/2024/001"));
        settle();
        assertTrue(fragment() instanceof Assets);
        // Opening WO/2024/001 replaces the screen with the Assets list, limited to that order's
        // three pumps.
        assertEquals(new HashSet<>(Arrays.asList("Centrifugal Pump P-101", "Booster Pump P-102",
                "Dosing Pump P-103")), new HashSet<>(shown("name")));
        search("P-102");
        assertEquals(Arrays.asList("Booster Pump P-102"), shown("name"));
    }

    /**
     * Reads each child view's content description as a marker title, in child order;
     * String.valueOf turns a missing description into "null".
     */
    private static List<String> markers(MapView map) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++)
            titles.add(String.valueOf(map.getChildAt(i).getContentDescription()));
        return titles;
    }
}
