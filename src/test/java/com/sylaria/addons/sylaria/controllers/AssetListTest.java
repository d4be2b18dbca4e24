/*
 * Checks the asset list screen end to end against TestServer. The checks cover list contents and
 * order, grouping under sticky headers, simple and advanced search, the up button, sync requests,
 * barcode lookup and opening asset details. Most tests log in with an Asset sync, launch
 * OdooActivity and read what the list's cursor shows through the helpers of ScreenTestBase. The
 * two AutoCompleteFields tests build the widget directly and need no login. Private helpers at the
 * end find a row view, drive the advanced-search dialog and feed a scan result back to the
 * activity.
 */
package com.sylaria.addons.sylaria.controllers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sylaria.R;
import com.sylaria.ScreenTestBase;
import com.sylaria.addons.sylaria.controllers.asset.AssetDetails2;
import com.sylaria.addons.sylaria.models.asset.Asset;
import com.sylaria.addons.sylaria.models.asset.AssetAttributes;
import com.sylaria.addons.sylaria.support.controls.AdvancedSearchFields;
import com.sylaria.addons.sylaria.support.controls.widgets.adapters.LinkedHashMapAdapter;
import com.sylaria.addons.sylaria.support.form.controls.widgets.AutoCompleteFields;
import com.sylaria.addons.sylaria.utils.FilterParams;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.OValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Assets list as OdooActivity opens it at start, after a login and an Asset sync.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AssetListTest extends ScreenTestBase {

    /**
     * Both valve names in the order the list shows them, shared by the search tests.
     */
    private static final List<String> VALVES = Arrays.asList("Check Valve V-202", "Gate Valve V-201");

    @Test
    public void listShowsLocalAssetsNewestFirst() throws Exception {
        login(true);
        OValues values = new OValues();
        values.put("name", "Zeta Local Asset");
        values.put("code_reference", "Z-900");
        // A create date far ahead of the synced rows, so newest-first ordering must put this row
        // on top.
        values.put("create_date", "2099-01-01 00:00:00");
        // Inserted locally only, with no sync afterwards.
        new Asset(context(), null).insert(values);
        launch();
        List<String> names = shown("name");
        // Seven rows: the six synced assets plus the local one.
        assertEquals(7, names.size());
        assertEquals("Zeta Local Asset", names.get(0));
        View first = row("Zeta Local Asset");
        // info1 shows the code reference, info3 the location name and info5 the category name.
        assertEquals("Z-900", ((TextView) first.findViewById(R.id.info1)).getText().toString());
        View pump = row("Centrifugal Pump P-101");
        assertEquals("Main Plant", ((TextView) pump.findViewById(R.id.info3)).getText().toString());
        assertEquals("Pumps", ((TextView) pump.findViewById(R.id.info5)).getText().toString());
        // A letter image for the asset without a picture, the synced picture (4 x 4) for P-101.
        int letterSize = ((BitmapDrawable) image(first)).getBitmap().getWidth();
        assertTrue(letterSize > 4);
        assertEquals(4, ((BitmapDrawable) image(pump)).getBitmap().getWidth());
    }

    @Test
    public void spinnerRegroupsUnderStickyHeaders() throws Exception {
        login(true);
        launch();
        // Position 1 groups by category. The six synced rows come out as three pumps, one tank and
        // two valves, and the header shows the first group.
        selectGrouping(1);
        assertEquals(Arrays.asList("Pumps", "Pumps", "Pumps", "Tanks", "Valves", "Valves"), shown("category_name"));
        assertEquals("Pumps", header());
        // Position 2 groups by location.
        selectGrouping(2);
        assertEquals("Main Plant", shown("location_name").get(0));
        assertEquals("Main Plant", header());
    }

    @Test
    public void upButtonHidesWhenTheListScrollsBackWithinItsFirstRow() throws Exception {
        login(true);
        launch();
        ListView rows = list().getWrappedList();
        // Scrolling down shows the up button.
        rows.scrollListBy(30);
        assertEquals(View.VISIBLE, view(R.id.fabButtonUp).getVisibility());
        // After 30 px down and 10 px back, the first row is still the top row, 20 px in, yet the
        // button hides. Hiding depends on the first visible position being 0, not on the scroll
        // offset.
        rows.scrollListBy(-10);
        assertEquals(0, rows.getFirstVisiblePosition());
        assertEquals(View.GONE, view(R.id.fabButtonUp).getVisibility());
    }

    @Test
    public void searchFiltersByNameOrCodeAlsoInsideGrouping() throws Exception {
        login(true);
        launch();
        search("Valve");
        assertEquals(VALVES, shown("name"));
        // Each search replaces the previous query.
        search("T-301");
        assertEquals(Arrays.asList("Storage Tank T-301"), shown("name"));
        search("Pump");
        // The "Pump" query stays in force after regrouping: only the three pumps remain, ordered
        // by location name, so their names follow their locations.
        selectGrouping(2);
        assertEquals(Arrays.asList("Main Plant", "North Pumping Station", "Water Tower West"), shown("location_name"));
        assertEquals(Arrays.asList("Centrifugal Pump P-101", "Booster Pump P-102", "Dosing Pump P-103"), shown("name"));
    }

    @Test
    public void advancedSearchByEqualCodeAndByCategoryNameOrNone() throws Exception {
        login(true);
        launch();
        // "is equal to" on a code matches exactly one asset.
        advancedSearch("code_reference", "is equal to", "V-201");
        assertEquals(Arrays.asList("Gate Valve V-201"), shown("name"));
        // On category_id the text is matched against the category name: partly with "contains",
        // whole with "is equal to".
        advancedSearch("category_id", "contains", "Valv");
        assertEquals(VALVES, shown("name"));
        advancedSearch("category_id", "is equal to", "Valves");
        assertEquals(VALVES, shown("name"));
        // A category name with no match leaves the list empty.
        advancedSearch("category_id", "contains", "Cranes");
        assertEquals(0, shown("name").size());
    }

    @Test
    public void advancedSearchFieldsOfferFilterColumnsAndHandFilterParams() throws Exception {
        login(false);
        launch();
        // Builds the attribute set a layout would give, naming the model whose columns are
        // offered.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.searchModel, "sylaria.asset").build();
        AdvancedSearchFields fields = new AdvancedSearchFields(mActivity, attrs);
        // onFinishInflate is protected and normally called only by the inflater, so the test
        // invokes it by reflection to let the view build its children.
        Method finishInflate = View.class.getDeclaredMethod("onFinishInflate");
        finishInflate.setAccessible(true);
        finishInflate.invoke(fields); // as the layout inflater does
        // Attached to the window so the spinners and clicks behave as they would in a real layout.
        mActivity.addContentView(fields, new ViewGroup.LayoutParams(-1, -2));
        Spinner columns = (Spinner) fields.findViewById(R.id.column_filter);
        LinkedHashMapAdapter adapter = (LinkedHashMapAdapter) columns.getAdapter();
        List<Object> keys = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            keys.add(adapter.getItem(i).getKey());
        assertEquals(Arrays.asList("name", "code_reference", "category_id", "location_id", "address"), keys);
        // A one-element array lets the anonymous listener hand its argument back to the test.
        final FilterParams[] got = new FilterParams[1];
        fields.setSearchFiltersListener(new AdvancedSearchFields.SearchFiltersListener() {
            @Override
            public void onFilterSets(FilterParams filterParams) {
                got[0] = filterParams;
            }
        });
        // Index 1 is code_reference per the list above. Option index 2 is the one the listener
        // reports as "is equal to".
        columns.setSelection(1);
        ((Spinner) fields.findViewById(R.id.filter_options)).setSelection(2);
        ((EditText) fields.findViewById(R.id.filter_text)).setText("V-201");
        // Lets the spinner selection callbacks run before the search click.
        settle();
        fields.findViewById(R.id.search_icon).performClick();
        assertEquals("code_reference", got[0].getSelectedColumnName());
        assertEquals("is equal to", got[0].getSelectedFilterOption());
        assertEquals("V-201", got[0].getFilterText());
    }

    @Test
    public void autoCompleteFieldTakesNewSuggestionsWhileEditable() {
        // Built directly with two known suggestions, so no login or server is needed.
        AutoCompleteFields field = new AutoCompleteFields(context(), new ArrayList<Object>(Arrays.asList("Flow Rate", "Material")));
        field.setEditable(true);
        field.initControl();
        List<Object> names = new ArrayList<Object>(Arrays.asList("Flow Rate", "Pressure Rating", "Material"));
        field.setValue(names);
        // The adapter is taken before addValue, so the test checks that this same adapter object
        // picks up the new suggestion.
        ListAdapter suggestions = ((AutoCompleteTextView) field.getFieldView()).getAdapter();
        field.addValue("Pressure Rating");
        // Four items are expected: the setValue list with the added name appended again at the
        // end, duplicate kept.
        names.add("Pressure Rating");
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < suggestions.getCount(); i++)
            shown.add(suggestions.getItem(i));
        assertEquals(names, shown);
    }

    @Test
    public void autoCompleteFieldGivesTypedTextAndShowsAKnownNameReadOnly() {
        AutoCompleteFields field = new AutoCompleteFields(context(), new ArrayList<Object>(Arrays.asList("Flow Rate", "Material")));
        field.setEditable(true);
        field.initControl();
        AutoCompleteTextView text = (AutoCompleteTextView) field.getFieldView();
        text.setText("1:30");
        // Calls the focus listener by hand to simulate leaving the field, which commits the typed
        // text as the value.
        text.getOnFocusChangeListener().onFocusChange(text, false);
        assertEquals("1:30", field.getValue());
        OValues attribute = new OValues();
        attribute.put("name", "Material");
        // A stored attribute row named Material, so the read-only view has a known name to show.
        new AssetAttributes(context(), null).insert(attribute);
        field.setEditable(false);
        // initControl runs again after the edit mode changes, as it did before the first use.
        field.initControl();
        field.setValue("Material");
        assertEquals("Material", ((TextView) field.getFieldView()).getText().toString());
    }

    @Test
    public void emptyTableShowsNoDataAndRequestsOneSync() throws Exception {
        // No sync, so the Asset table is empty at launch.
        login(false);
        // Counted before launch, so only the requests made by opening the screen are measured.
        int before = syncRequests(Asset.AUTHORITY);
        launch();
        assertEquals(View.VISIBLE, view(R.id.customer_no_items).getVisibility());
        assertEquals("No data found", ((TextView) view(R.id.title)).getText().toString());
        // Exactly one request.
        assertEquals(before + 1, syncRequests(Asset.AUTHORITY));
    }

    @Test
    public void syncMenuRequestsAssetSyncOrToastsOffline() throws Exception {
        login(true);
        launch();
        int before = syncRequests(Asset.AUTHORITY);
        clickMenu(R.id.menu_sync);
        assertEquals(before + 1, syncRequests(Asset.AUTHORITY));
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, so the second click must add no request.
        shadowOf(cm).setActiveNetworkInfo(null);
        clickMenu(R.id.menu_sync);
        assertEquals(before + 1, syncRequests(Asset.AUTHORITY));
        assertEquals("Network required", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void barcodeScanOpensTheAssetOrToasts() throws Exception {
        login(true);
        launch();
        // SYL0003 is the barcode of a synced asset, and the details intent must carry that asset's
        // local _id.
        scan("SYL0003");
        Intent details = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(AssetDetails2.class.getName(), details.getComponent().getClassName());
        // Looks up the local row by barcode to get the _id the intent should carry.
        int id = OModel.browse(null, "barcode = ?", new String[]{"SYL0003"}, new Asset(context(), null)).getInt("_id");
        assertEquals(id, details.getExtras().getInt("_id"));
        scan("NO-SUCH-CODE");
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertEquals("No data found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fabAndRowOpenAssetDetails() throws Exception {
        login(true);
        launch();
        view(R.id.fabButton).performClick();
        Intent create = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(AssetDetails2.class.getName(), create.getComponent().getClassName());
        // The floating button opens details for a new asset, so there is no _id extra.
        assertFalse(create.hasExtra("_id"));
        shadowOf(list().getWrappedList()).performItemClick(1);
        Intent open = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(AssetDetails2.class.getName(), open.getComponent().getClassName());
        // Position 1 of the wrapped list is compared with the second row of the list's cursor.
        assertEquals(shown("_id").get(1), String.valueOf(open.getExtras().getInt("_id")));
    }

    private View row(String name) {
        // Searches only the row views currently attached to the list, matching the name shown in
        // info2. A row that is off screen raises AssertionError.
        for (int i = 0; i < list().getWrappedList().getChildCount(); i++) {
            View child = list().getWrappedList().getChildAt(i);
            TextView info2 = (TextView) child.findViewById(R.id.info2);
            if (info2 != null && info2.getText().toString().equals(name))
                return child;
        }
        throw new AssertionError("No row shows " + name);
    }

    private static android.graphics.drawable.Drawable image(View row) {
        return ((ImageView) row.findViewById(R.id.imageView)).getDrawable();
    }


    private void advancedSearch(String column, String option, String text) {
        clickMenu(R.id.menu_advanced_search);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner columns = (Spinner) dialog.findViewById(R.id.column_filter);
        // The column is picked by key through the adapter's position lookup, and the option by its
        // place in R.array.filteringOptions.
        columns.setSelection(((LinkedHashMapAdapter) columns.getAdapter()).getItemPosition(column));
        Spinner options = (Spinner) dialog.findViewById(R.id.filter_options);
        options.setSelection(Arrays.asList(context().getResources().getStringArray(R.array.filteringOptions)).indexOf(option));
        ((EditText) dialog.findViewById(R.id.filter_text)).setText(text);
        settle();
        dialog.findViewById(R.id.search_icon).performClick();
        settle();
        // The dialog must close once the search runs.
        assertNotEquals(true, dialog.isShowing());
    }

    private void scan(String barcode) {
        clickMenu(R.id.menu_barcode_scan);
        // Takes the scanner request that the menu started for a result.
        Intent scan = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        // Also drops the request from the plain started-activity queue, so the test's next
        // getNextStartedActivity sees what the scan itself opens.
        shadowOf(mActivity).getNextStartedActivity();
        // Delivers the barcode as a successful scan result under SCAN_RESULT.
        shadowOf(mActivity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", barcode));
        settle();
    }
}
