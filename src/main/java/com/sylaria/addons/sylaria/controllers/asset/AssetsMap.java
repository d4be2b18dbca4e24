/*
 * Shows the locally stored assets as markers on a Google map and opens an asset's details when the
 * user taps a marker's info window. A single CursorLoader under Utils.ASSET_LOADER_ID feeds
 * onLoadFinished, which clears the map and adds one marker per row. The action-bar dropdown sets
 * mType and the search box sets searchFilter, and each restarts the loader so that onCreateLoader
 * rebuilds its query from both. The refresh button and an empty table both request a server sync,
 * while the button spins. The spin stops when a load returns rows, when the loader resets, or at
 * once when there is no network.
 */
package com.sylaria.addons.sylaria.controllers.asset;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.sylaria.R;
import com.sylaria.addons.sylaria.models.asset.Asset;
import com.sylaria.addons.sylaria.utils.Utils;
import com.sylaria.core.orm.ODataRow;
import com.sylaria.core.support.OUser;
import com.sylaria.core.support.addons.fragment.BaseFragment;
import com.sylaria.core.support.addons.fragment.IOnSearchViewChangeListener;
import com.sylaria.core.support.addons.fragment.ISyncStatusObserverListener;
import com.sylaria.core.support.drawer.ODrawerItem;
import com.sylaria.core.utils.IntentUtils;
import com.sylaria.core.utils.OResource;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.List;

import odoo.controls.fab.FloatingActionButton;

/**
 * Shows the local Asset rows as map markers, loaded through ASSET_LOADER_ID. The action-bar
 * dropdown chooses the grouping that filters and orders the query.
 */
public class AssetsMap extends BaseFragment implements ISyncStatusObserverListener, LoaderManager.LoaderCallbacks<Cursor>, IOnSearchViewChangeListener, View.OnClickListener, GoogleMap.OnInfoWindowClickListener, ActionBar.OnNavigationListener {

    /**
     * Tag under which the sync-status observer is registered in onCreateView.
     */
    public static final String KEY = AssetsMap.class.getSimpleName();
    private MapView mMapView;
    private FloatingActionButton fabRefresh;
    private GoogleMap googleMap;
    private ActionBar actionBar;
    /**
     * Holds the marker most recently added by addMarker; each call replaces it.
     */
    private Marker mapMarker;
    private Location location;
    private View mView;
    /**
     * Set to the grouping name whenever a dropdown item is chosen.
     */
    private String mCurFilter = null;
    /**
     * Search-box text applied as a LIKE filter in onCreateLoader; null means no text filter.
     */
    private String searchFilter = null;
    /**
     * Makes sure that finding an empty table starts at most one automatic sync for this fragment
     * instance.
     */
    private boolean syncRequested = false;
    /**
     * Grouping read by onCreateLoader; it starts as All, so the first load shows every asset
     * ordered by name.
     */
    private Utils.AssetGrouping mType = Utils.AssetGrouping.All;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        // Registers this fragment for sync status changes of its own model under KEY.
        setHasSyncStatusObserver(KEY, this, db());
        return inflater.inflate(R.layout.fragment_map_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // gets the mapView and initialize it
        mMapView = (MapView) view.findViewById(R.id.mapView);
        // The MapView must receive the fragment's lifecycle calls itself, so this one is
        // forwarded, as are onResume, onPause, onDestroy and onLowMemory below.
        mMapView.onCreate(savedInstanceState);

        // Initializes the Maps API
        try {
            // A failure here is only logged; the map may still be null, which is checked just
            // below.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Get the Google Map and enable the my-location layer

        googleMap = mMapView.getMap();
        if (googleMap != null)
            googleMap.setMyLocationEnabled(true);

        // Initiate the FAB widget
        fabRefresh = (FloatingActionButton) view.findViewById(R.id.fabRefresh);
        fabRefresh.setOnClickListener(this);

        // Switches the action bar to list navigation and hides its title so the grouping dropdown
        // shows in its place.
        actionBar = parent().getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // The order of this array gives the positions that onNavigationItemSelected maps to
        // groupings.
        String[] dropdownValues = getResources().getStringArray(R.array.assetGroupAction);

        // Specify a SpinnerAdapter to populate the dropdown list.
        ArrayAdapter<String> navSpinnerAdapter = new ArrayAdapter<>(actionBar.getThemedContext(),
                android.R.layout.simple_spinner_item, android.R.id.text1, dropdownValues);

        navSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Set up the dropdown list navigation in the action bar.
        actionBar.setListNavigationCallbacks(navSpinnerAdapter, this);
        // ASSET_LOADER_ID is the one id that restartLoader and destroyLoader use elsewhere in this
        // class.
        getLoaderManager().initLoader(Utils.ASSET_LOADER_ID, null, this);
    }

    /**
     * Starts the spin first, so every exit path below either keeps it running until a load
     * finishes or stops it.
     */
    private void refresh() {
        animateRefresh();

        if (this.inNetwork()) {
            String host = OUser.current(getActivity()).getHost();
            try {
                // The sync runs on its own; new rows come back to the map through the loader. If
                // the request throws, a toast shows the server host and the underlying cause, or
                // the exception's own message when it has no cause.
                parent().sync().requestSync(Asset.AUTHORITY);
            } catch (Exception e) {
                String errorMessage = String.format(OResource.string(getActivity(), R.string.toast_something_gone_wrong), host);
                String cause = "Cause: " + (e.getCause() != null ? e.getCause() : e).getMessage();
                Toast.makeText(getActivity(), errorMessage + "\n" + cause, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        } else {
            stopRefresh();
            Toast.makeText(getActivity(), _s(R.string.toast_network_required), Toast.LENGTH_LONG).show();
        }
    }

    private void animateRefresh() {
        Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.refresh);
        fabRefresh.startAnimation(rotation);
    }

    /**
     * Title and snippet are set only when they are not null. The info-window click listener is set
     * again on every call, which keeps this fragment as the map's one listener.
     */
    private void addMarker(double latitude, double longitude, String title, String description, boolean infoWindow) {
        MarkerOptions options = new MarkerOptions();
        options.position(new LatLng(latitude, longitude));

        if (title != null) {
            options.title(title);
        }

        if (description != null) {
            options.snippet(description);
        }

        // Get back the mutable Marker
        mapMarker = googleMap.addMarker(options);

        // adding a listener for info window click
        googleMap.setOnInfoWindowClickListener(this);

        if (infoWindow) {
            // showing marker info window
            mapMarker.showInfoWindow();
        }
    }

    private void stopRefresh() {
        fabRefresh.clearAnimation();
    }

    private void moveToLocation(double latitude, double longitude) {
        // Zoom 17 frames the target at street level.
        CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(17).build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        // Restarting instead of re-initialising reruns the query, so rows changed while the
        // fragment was paused show on return.
        getLoaderManager().restartLoader(Utils.ASSET_LOADER_ID, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        // Drops the loader so that no load finishes into a destroyed fragment.
        getLoaderManager().destroyLoader(Utils.ASSET_LOADER_ID);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == fabRefresh.getId()) {
            refresh();
        }
    }

    @Override
    public void onStatusChange(Boolean refreshing) {

    }

    @Override
    public boolean onSearchViewTextChange(String newText) {
        searchFilter = newText;
        // Each keystroke rebuilds the query with the new text and the current grouping.
        getLoaderManager().restartLoader(Utils.ASSET_LOADER_ID, null, this);
        return true;
    }

    @Override
    public void onSearchViewClose() {

    }

    @Override
    public List<ODrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public Class<Asset> database() {
        return Asset.class;
    }

    /**
     * For a grouped view, rows whose grouping column holds the string "false" (no value) are left
     * out, and the rows are ordered by that column. The All grouping loads every row ordered by
     * name. Search-box text narrows either.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns a new CursorLoader
        String whereClause = null, order;
        String[] whereArgs = null;
        switch (mType) {
            case Location:
                whereClause = "location_name != ?";
                whereArgs = new String[]{"false"};
                order = "location_name";
                break;

            case Category:
                whereClause = "category_name != ?";
                whereArgs = new String[]{"false"};
                order = "category_name";
                break;

            case Survey:
                whereClause = "survey_name != ?";
                whereArgs = new String[]{"false"};
                order = "survey_name";
                break;

            case Team:
                whereClause = "team_name != ?";
                whereArgs = new String[]{"false"};
                order = "team_name";
                break;

            default:
                order = "name";
        }
        // Search-box text matches the name or the code reference, as in the Assets list.
        if (searchFilter != null) {
            String like = "%" + searchFilter + "%";
            whereClause = (whereClause != null ? whereClause + " AND " : "") + "((name like ?) OR (code_reference like ?))";
            // The grouping's "false" argument must stay first, because its placeholder comes first
            // in the clause.
            whereArgs = whereArgs != null ? new String[]{whereArgs[0], like, like} : new String[]{like, like};
        }
        return new CursorLoader(this.getActivity(), db().uri(), null, whereClause, whereArgs, order);
    }

    /**
     * Returns Boolean false when the column value is null, so toString() gives "false". This
     * matches the "false" text the table stores for empty values. FLOAT is read as a double.
     */
    private Object getValue(Cursor cursor, String column) {
        Object val = false;
        int index = cursor.getColumnIndex(column);
        // A NULL column matches no case, so val keeps its initial Boolean false.
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_FLOAT:
                val = cursor.getDouble(index);
                break;
            case Cursor.FIELD_TYPE_INTEGER:
                val = cursor.getInt(index);
                break;
            case Cursor.FIELD_TYPE_STRING:
            case Cursor.FIELD_TYPE_BLOB:
                val = cursor.getString(index);
                break;
        }
        return val;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        if (cursor != null) {
            // Clears the old markers so that a reload after a filter change replaces them instead
            // of adding to them.
            if (googleMap != null)
                googleMap.clear();

            if (cursor.getCount() > 0) {

                // The loop starts from the cursor's current position and relies on moveToNext to
                // reach the first row.
                while (cursor.moveToNext()) {
                    try {
                        // A null or "false" coordinate becomes "0.0". For example, a row with
                        // latitude "false" and longitude "12.5" gets a marker at (0.0, 12.5).
                        String lati = (!getValue(cursor, "latitude").toString().equalsIgnoreCase("false")) ? getValue(cursor, "latitude").toString() : "0.0";
                        String longi = (!getValue(cursor, "longitude").toString().equalsIgnoreCase("false")) ? getValue(cursor, "longitude").toString() : "0.0";

                        double lat = Double.parseDouble(lati);
                        double lng = Double.parseDouble(longi);

                        String title = getValue(cursor, "name").toString();
                        // Name and description go through toString, so an empty column shows as
                        // the text "false".
                        String description = getValue(cursor, "description").toString();

                        addMarker(lat, lng, title, description, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The spin stops only when rows were drawn. When the result is empty, it is left
                // to the sync that may be requested below.
                stopRefresh();
            } else {
                // sync the database if empty
                if (db().isEmptyTable()) {
                    if (!syncRequested) {
                        syncRequested = true;
                        refresh();
                    }
                }
            }
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {

        // When the user clicks on the info window,
        // browse the asset records at the marker's position
        LatLng location = marker.getPosition();
        // String.valueOf turns the marker's doubles back into text that can be bound as query
        // arguments.
        String latitude = String.valueOf(location.latitude);
        String longitude = String.valueOf(location.longitude);

        // The placeholders bind longitude first, then latitude. The values come from
        // String.valueOf on the marker's doubles, so the stored texts are compared as numbers
        // ("-6.200000" = "-6.2"). The asset found there opens in its details.
        String whereClause = "CAST(longitude AS REAL) = ? and CAST(latitude AS REAL) = ?";
        String[] whereArgs = new String[]{longitude, latitude};

        // When no asset matches, row is null and nothing opens.
        ODataRow row = db().browse(null, whereClause, whereArgs);
        if (row != null)
            IntentUtils.startActivity(getActivity(), AssetDetails2.class, row.getPrimaryBundleData());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // A reset means no load is under way, so the refresh spin stops.
        stopRefresh();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Restores the dropdown position that onSaveInstanceState stored under the same key.
        if (savedInstanceState != null && savedInstanceState.containsKey("selected_navigation_item")) {
            actionBar.setSelectedNavigationItem(savedInstanceState.getInt("selected_navigation_item"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        int selected;
        try {
            // If the selected index cannot be read, position 0 (All) is saved and also selected.
            selected = actionBar.getSelectedNavigationIndex();
        } catch (Exception e) {
            selected = 0;
            actionBar.setSelectedNavigationItem(0);
        }
        outState.putInt("selected_navigation_item", selected);
    }

    @Override
    public boolean onNavigationItemSelected(int position, long itemId) {

        // Position 1 selects Category, position 2 Location, and any other position All. The
        // restart makes onCreateLoader read the new mType.
        switch (position) {
            case 1:
                mType = Utils.AssetGrouping.Category;
                mCurFilter = mType.toString();
                break;
            case 2:
                mType = Utils.AssetGrouping.Location;
                mCurFilter = mType.toString();
                break;
            default:
                mType = Utils.AssetGrouping.All;
                mCurFilter = mType.toString();
                break;
        }
        getLoaderManager().restartLoader(Utils.ASSET_LOADER_ID, null, this);
        return true;
    }

    public static void create(Utils.AssetGrouping type) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        // The menu is cleared first so the host's items do not stay next to this fragment's menu.
        inflater.inflate(R.menu.menu_asset, menu);
        setHasSearchView(this, menu, R.id.menu_search);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_barcode_scan) {
            IntentIntegrator scanIntegrator = new IntentIntegrator(this.getActivity());
            // The zxing integrator launches the scanner from the hosting activity.
            scanIntegrator.initiateScan();
        } else if (id == R.id.menu_list_view) {
            // Leaves the map by popping the back stack, which returns to the previous fragment.
            parent().getSupportFragmentManager().popBackStack();
        }

        return true;
    }

    /**
     * Packs a grouping's name under "extra_asset_key_type" for passing to another screen.
     */
    public Bundle extra(Utils.AssetGrouping type) {
        Bundle extra = new Bundle();
        extra.putString("extra_asset_key_type", type.toString());
        return extra;
    }
}
