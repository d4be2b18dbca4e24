/*
 * Shows the locally stored assets as a list that can be restricted to one assignment, split into
 * sticky sections by category, location or team, and filtered by free-text or advanced search.
 * onViewCreated reads the fragment arguments, gathers the assignment's asset ids, builds the
 * adapter and the action-bar grouping dropdown, then starts the single asset loader.
 * onCreateLoader turns the shared fields assetIds, mType, searchFilter, searchColumn and
 * searchOption into one SQL selection, and onLoadFinished swaps the cursor in and chooses between
 * the list and an empty panel. Sync status changes, search text, dropdown picks and
 * advanced-search filters each update those fields first and then restart the same loader. Tapping
 * a row, the add button or scanning a barcode opens the detail activity.
 */
package com.sylaria.addons.sylaria.controllers.asset;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.sylaria.R;
import com.sylaria.addons.sylaria.models.asset.Asset;
import com.sylaria.addons.sylaria.models.asset.AssetCategory;
import com.sylaria.addons.sylaria.models.asset.AssetInspection;
import com.sylaria.addons.sylaria.models.assignment.Assignment;
import com.sylaria.addons.sylaria.models.assignment.AssignmentLine;
import com.sylaria.addons.sylaria.models.location.Location;
import com.sylaria.addons.sylaria.models.location.LocationHistory;
import com.sylaria.addons.sylaria.models.survey.Survey;
import com.sylaria.addons.sylaria.support.form.AdvancedSearchDialogBase;
import com.sylaria.addons.sylaria.support.listview.StickySectionHeadersListviewAdapter;
import com.sylaria.addons.sylaria.utils.FilterParams;
import com.sylaria.addons.sylaria.utils.Utils;
import com.sylaria.base.addons.ir.IrAttachment;
import com.sylaria.base.addons.ir.feature.OFileManager;
import com.sylaria.core.orm.ODataRow;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.support.addons.fragment.BaseFragment;
import com.sylaria.core.support.addons.fragment.IOnSearchViewChangeListener;
import com.sylaria.core.support.addons.fragment.ISyncStatusObserverListener;
import com.sylaria.core.support.drawer.ODrawerItem;
import com.sylaria.core.support.list.OCursorListAdapter;
import com.sylaria.core.utils.BitmapUtils;
import com.sylaria.core.utils.IntentUtils;
import com.sylaria.core.utils.OControls;
import com.sylaria.core.utils.OCursorUtils;
import com.sylaria.core.utils.sys.IOnActivityResultListener;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import odoo.controls.fab.FloatingActionButton;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class Assets extends BaseFragment
        implements ISyncStatusObserverListener, LoaderManager.LoaderCallbacks<Cursor>,
        SwipeRefreshLayout.OnRefreshListener, OCursorListAdapter.OnViewBindListener,
        IOnSearchViewChangeListener, View.OnClickListener, AdapterView.OnItemClickListener, ActionBar.OnNavigationListener, IOnActivityResultListener {
    public static final String TAG = Assets.class.getSimpleName();

    /**
     * Identifies both the drawer entry and the sync-status observer registration; it holds the
     * same value as TAG.
     */
    public static final String KEY = Assets.class.getSimpleName();

    private String mCurFilter;
    private View mView;
    /**
     * Together these three decide the search clause in onCreateLoader: searchFilter alone gives a
     * name/code text search, all three set gives a column-operator-value filter, and any other mix
     * adds no search clause. In this class column and option are set only by onFiltersSet, so
     * later search-view text is applied to that chosen column.
     */
    private String searchColumn;
    private String searchOption = null;
    private String searchFilter;
    /**
     * Stays -1 unless the arguments carry an assignment; a value above 0 limits the list to that
     * assignment's assets and is passed on to the detail screen.
     */
    private int assignId = -1;
    private StickyListHeadersListView mAssetList = null;
    private StickySectionHeadersListviewAdapter mAdapter = null;
    private ActionBar actionBar;
    private boolean syncRequested = false;
    /**
     * Local asset ids taken from the assignment lines; when empty, onCreateLoader adds no id
     * restriction and every asset is eligible.
     */
    private List<Integer> assetIds = new ArrayList<Integer>();
    /**
     * Starts as All, is replaced from the arguments in onViewCreated and then by each dropdown
     * pick; it picks both the section column and the extra WHERE and ORDER BY parts.
     */
    private Utils.AssetGrouping mType = Utils.AssetGrouping.All;

    private IrAttachment irAttachment;
    private OFileManager fileManager;
    private Assignment assignment;
    private AssignmentLine assignmentLine;
    private Location location;
    private Survey survey;
    private AssetCategory category;
    private AssetInspection assetInspection;
    private List<ODataRow> attachments;
    private LocationHistory locationHistory;

    /**
     * Builds the model helpers once per fragment instance; assignment and assignmentLine resolve
     * the assignment filter in onViewCreated, while location, category and survey supply fallback
     * names in onViewBind.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        irAttachment = new IrAttachment(getActivity(), null);
        locationHistory = new LocationHistory(getActivity(), null);
        fileManager = new OFileManager(getActivity());
        assignment = new Assignment(getActivity(), null);
        assignmentLine = new AssignmentLine(getActivity(), null);
        location = new Location(getActivity(), null);
        survey = new Survey(getActivity(), null);
        category = new AssetCategory(getActivity(), null);

        assetInspection = new AssetInspection(getActivity(), null);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Registers this fragment under KEY, so sync status changes reach onStatusChange, which
        // reloads the list.
        setHasSyncStatusObserver(KEY, this, db());
        return inflater.inflate(R.layout.pinned_list_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Routes activity results to this fragment so a finished barcode scan arrives in
        // onOdooActivityResult.
        parent().setOnActivityResultListener(this);
        mView = view;
        // The argument must hold a constant name of Utils.AssetGrouping, as written by extra(); a
        // missing or unknown name makes valueOf throw.
        mType = Utils.AssetGrouping.valueOf(getArguments().getString("extra_asset_key_type"));
        assignId = getArguments().getInt("extra_key_assign_id", -1);
        // The assignment row's local _id selects its lines; for example lines pointing at assets 4
        // and 9 leave assetIds as [4, 9].
        if (assignId > 0) {
            ODataRow assignRow = assignment.browse(assignId);
            List<ODataRow> assignLines = assignmentLine.select(null, "assign_id = ?", new String[]{"" + assignRow.getInt("_id")});
            for (ODataRow assignLine : assignLines)
                assetIds.add(assignLine.getInt("id_asset"));
        }
        mAssetList = (StickyListHeadersListView) view.findViewById(R.id.listview);
        // The adapter is built with no cursor, so in practice the list gets it in onLoadFinished
        // once the query returns rows.
        mAdapter = getListAdapter();
        if (mAdapter.getCursor() != null) {
            mAssetList.setAdapter(mAdapter);
        }
        mAssetList.setOnItemClickListener(this);

        // Both floating buttons report clicks to onClick; the up button is tied to the list so it
        // can scroll it.
        setHasFloatingButton(view, R.id.fabButton, this);
        setHasFloatingButtonUp(view, R.id.fabButtonUp, mAssetList, this, FloatingActionButton.Direction.Reverse);
        parent().setHasActionBarSpinner(false);
        actionBar = parent().getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        // Dropdown entries come from the assetGroupAction array; their positions are mapped to
        // groupings in onNavigationItemSelected.
        String[] dropdownValues = getResources().getStringArray(R.array.assetGroupAction);
        ArrayAdapter<String> navSpinnerAdapter = new ArrayAdapter<String>(actionBar.getThemedContext(),
                android.R.layout.simple_spinner_item, android.R.id.text1, dropdownValues);
        navSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actionBar.setListNavigationCallbacks(navSpinnerAdapter, this);
        getLoaderManager().initLoader(Utils.ASSET_LOADER_ID, null, this);
    }

    /**
     * Sections are keyed by the grouping's name column; All and Survey get no section headers
     * because the switch has no case for them.
     */
    private StickySectionHeadersListviewAdapter getListAdapter() {
        mAdapter = new StickySectionHeadersListviewAdapter(getActivity(), null, R.layout.asset_row_item);
        mAdapter.setOnViewBindListener(this);
        switch (mType) {
            case Category:
                mAdapter.setHasSectionIndexers(true, "category_name");
                break;
            case Location:
                mAdapter.setHasSectionIndexers(true, "location_name");
                break;
            case Team:
                mAdapter.setHasSectionIndexers(true, "team_name");
                break;
        }
        return mAdapter;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Puts back the dropdown position written by onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.containsKey("selected_navigation_item")) {
            actionBar.setSelectedNavigationItem(savedInstanceState.getInt("selected_navigation_item"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save selected navigation item
        int selectedNavIndex = 0;
        try {
            // If reading the index throws, 0 is saved and the dropdown is reset to its first
            // entry.
            selectedNavIndex = actionBar.getSelectedNavigationIndex();

        } catch (Exception e) {
            actionBar.setSelectedNavigationItem(0);
        }
        outState.putInt("selected_navigation_item", selectedNavIndex);
    }

    @Override
    public List<ODrawerItem> drawerMenus(Context context) {
        List<ODrawerItem> items = new ArrayList<>();
        ODrawerItem item;
        item = new ODrawerItem(KEY)
                .setTitle("Assets")
                .setIcon(R.drawable.ic_action_truck)
                .setExtra(extra(mType))
                .setInstance(new Assets());
        if (mAdapter != null)
            item.setCounter(mAdapter.getCount());
        items.add(item);
        return items;
    }

    /**
     * Produces the arguments onViewCreated reads back, using the enum constant name so valueOf can
     * restore it.
     */
    public Bundle extra(Utils.AssetGrouping type) {
        Bundle extra = new Bundle();
        extra.putString("extra_asset_key_type", type.toString());
        return extra;
    }

    @Override
    public Class<Asset> database() {
        return Asset.class;
    }

    @Override
    public void onStatusChange(Boolean refreshing) {
        // Any status change, refreshing or not, reruns the query so newly synced rows appear.
        getLoaderManager().restartLoader(Utils.ASSET_LOADER_ID, null, this);
    }

    // Loader region
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Builds the WHERE clause in pieces. Each part prepends " AND " when the builder already
        // holds an earlier part.
        StringBuilder selectionBuilder = new StringBuilder();
        List<String> selArgs = new ArrayList<>();
        String order;
        // Ids are written inline rather than as arguments; x counts how many have been written so
        // the last one closes the list. With [4, 9]: 4 then "," since 1 < 2, then 9 then ")" since
        // 2 is not below 2, giving "_id IN (4,9)".
        if (assetIds.size() > 0) {
            selectionBuilder.append("_id IN (");
            int x = 1;
            for (Integer assetId : assetIds) {
                selectionBuilder.append(assetId);
                if (x < assetIds.size())
                    selectionBuilder.append(",");
                else
                    selectionBuilder.append(")");
                x++;
            }
        }

        // Simple search binds the text twice; typing "pump" gives two "%pump%" arguments, matching
        // assets whose name or code reference contains it.
        if ((searchFilter != null) && (searchColumn == null) && (searchOption == null)) {
            selectionBuilder.append(selectionBuilder.length() > 0 ? " AND " : "");
            selectionBuilder.append("((name like ?) OR (code_reference like ?))");
            selArgs.add("%" + searchFilter + "%");
            selArgs.add("%" + searchFilter + "%");
        } else if ((searchFilter != null) && (searchColumn != null) && (searchOption != null)) {
            selectionBuilder.append(selectionBuilder.length() > 0 ? " AND " : "");
            OColumn column = db().getColumn(searchColumn);
            // For a many-to-one column, the related record is looked up by name with the chosen
            // operator (the text wrapped as "%text%" for the like options) and its local _id is
            // taken, 0 when none matches. The asset column is then compared to that id.
            if (column.getRelationType() == OColumn.RelationType.ManyToOne) {
                String filterOption = Utils.getFilterOptionText(searchOption);
                OModel relModel = db().createInstance(column.getType());
                // The related-model lookup uses the same operator and wrapping as the asset column
                // would, and yields a single row whose _id is then used.
                ODataRow relRow = relModel.browse(null, "(name " + filterOption + " ?)", new String[]{filterOption.contains("like") ? "%" + searchFilter + "%" : searchFilter});
                int relId = relRow != null ? relRow.getInt("_id") : 0;
                // Only the like and = operators keep equality on the found id; every other
                // operator becomes a not-equal test, so a match with _id 7 yields either "(column
                // = ?)" or "(column != ?)" with argument "7".
                if (filterOption.equals("like") || filterOption.equals("=")) {
                    selectionBuilder.append("(" + searchColumn + " = ?)");
                    selArgs.add("" + relId);
                } else {
                    selectionBuilder.append("(" + searchColumn + " != ?)");
                    selArgs.add("" + relId);
                }
            } else {
                // Plain columns get the text wrapped as "%text%" for the like options, and as it
                // is for "=" and "!=".
                String filterOption = Utils.getFilterOptionText(searchOption);
                selectionBuilder.append("(" + searchColumn + " " + filterOption + " ?)");
                selArgs.add(filterOption.contains("like") ? "%" + searchFilter + "%" : searchFilter);
            }
        }

        // Each grouping drops rows whose group name is stored as the text "false", the value
        // onViewBind also treats as unset, so a section header is never blank. Rows are ordered by
        // newest create_date first, then by the group or asset name.
        switch (mType) {
            case Category:
                if (selectionBuilder.length() > 0)
                    selectionBuilder.append(" AND ");
                selectionBuilder.append("category_name != ?");
                selArgs.add("false");
                order = "create_date desc, category_name asc";
                break;
            case Location:
                if (selectionBuilder.length() > 0)
                    selectionBuilder.append(" AND ");
                selectionBuilder.append("location_name != ?");
                selArgs.add("false");
                order = "create_date desc, location_name asc";
                break;
            case Team:
                if (selectionBuilder.length() > 0)
                    selectionBuilder.append(" AND ");
                selectionBuilder.append("team_name != ?");
                selArgs.add("false");
                order = "create_date desc, team_name asc";
                break;
            case Survey:
                if (selectionBuilder.length() > 0)
                    selectionBuilder.append(" AND ");
                selectionBuilder.append("survey_name != ?");
                selArgs.add("false");
                order = "create_date desc, survey_name asc";
                break;
            default:
                order = "create_date desc, name asc";
                break;
        }


        // An empty builder or argument list is passed as null, so the loader then queries the
        // whole asset table.
        String selection = null;
        if (selectionBuilder.toString().length() > 0)
            selection = selectionBuilder.toString();
        String[] selectionArgs = null;
        if (selArgs.size() > 0)
            selectionArgs = selArgs.toArray(new String[selArgs.size()]);
        // Queries the asset model's content URI with all columns; results arrive in
        // onLoadFinished.
        return new CursorLoader(getActivity(), db().uri(), null, selection, selectionArgs, order);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The new cursor is handed to the adapter before any visibility change, so the list and
        // drawer counter reflect it at once.
        mAdapter.changeCursor(data);
        if (data.getCount() > 0) {
            mAssetList.setAdapter(mAdapter);

            // After a 500 ms delay the list is shown only if no asset sync is running; during a
            // sync the progress indicator stays visible instead.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!parent().sync().isSyncing(Asset.AUTHORITY)) {
                        OControls.setGone(mView, R.id.loadingProgress);
                        OControls.setVisible(mView, R.id.swipe_container);
                        OControls.setGone(mView, R.id.customer_no_items);


                        // Pull-to-refresh is attached to the list container here and to the empty
                        // panel in the other branch, so a sync can be started either way.
                        setHasSwipeRefreshView(mView, R.id.swipe_container, Assets.this);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        OControls.setVisible(mView, R.id.loadingProgress);
                        OControls.setGone(mView, R.id.customer_no_items);
                    }
                }
            }, 500);
        } else {
            // An empty result shows the no-data panel with its icon and title after the same 500
            // ms delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    OControls.setGone(mView, R.id.loadingProgress);
                    OControls.setGone(mView, R.id.swipe_container);
                    OControls.setVisible(mView, R.id.customer_no_items);


                    setHasSwipeRefreshView(mView, R.id.customer_no_items, Assets.this);
                    OControls.setImage(mView, R.id.icon, R.drawable.ic_no_data);
                    OControls.setText(mView, R.id.title, _s(R.string.label_no_data_found));
                    OControls.setText(mView, R.id.subTitle, "");

                }
            }, 500);

            // An automatic sync fires only when the local table itself is empty, not merely when
            // filters match nothing, and syncRequested limits it to once per fragment instance.
            if (db().isEmptyTable() && !syncRequested) {
                syncRequested = true;
                onRefresh();
            }
        }
    }

    /**
     * Fills one list row from its data row; for the stored values the text "false" stands for an
     * unset field.
     */
    @Override
    public void onViewBind(View view, Cursor cursor, final ODataRow row) {

        // An exception anywhere in binding ends binding for this row without being reported, so
        // later fields keep whatever the recycled view held.
        try {
            ImageView thumbnail = (ImageView) view.findViewById(R.id.imageView);
            // A stored thumbnail address is loaded through Picasso; otherwise a letter image is
            // drawn from the asset name.
            if (!row.getString("thumb_img").equals("false")) {
                Picasso.with(getContext()).load(row.getString("thumb_img")).into(thumbnail);
            } else {
                Bitmap img = BitmapUtils.getAlphabetImage(getActivity(), row.getString("name"));
                thumbnail.setImageBitmap(img);
            }
            // Each of the location, category and survey names is taken from the row's own name
            // column first, then by looking up the related record by id, and stays empty if
            // neither has a value.
            String locationName = "";
            if (!row.getString("location_name").equals("false")) {
                locationName = row.getString("location_name");
            } else {
                ODataRow data = OModel.browse(row.getInt("location_id"), location);
                if (data != null) {
                    String name = data.getString("name");
                    if (!name.equals("false"))
                        locationName = name;
                }
            }
            String categoryName = "";
            if (!row.getString("category_name").equals("false")) {
                categoryName = row.getString("category_name");
            } else {
                ODataRow data = OModel.browse(row.getInt("category_id"), category);
                if (data != null) {
                    String name = data.getString("name");
                    if (!name.equals("false"))
                        categoryName = name;
                }
            }
            String surveyName = "";
            if (!row.getString("survey_name").equals("false")) {
                surveyName = row.getString("survey_name");
            } else {
                ODataRow data = OModel.browse(row.getInt("survey_id"), survey);
                if (data != null) {
                    String name = data.getString("name");
                    if (!name.equals("false"))
                        surveyName = name;
                }
            }

            // The five text slots show code reference, name, location, survey and category in that
            // order.
            OControls.setText(view, R.id.info1, row.getString("code_reference"));
            OControls.setText(view, R.id.info2, row.getString("name"));
            OControls.setText(view, R.id.info3, locationName);
            OControls.setText(view, R.id.info4, surveyName);
            OControls.setText(view, R.id.info5, categoryName);


        } catch (Exception e) {

        }
    }


    @Override
    public boolean onSearchViewTextChange(String newFilter) {
        // Each text change reruns the query with the new text; if the advanced search has set a
        // column, the text is applied to it.
        searchFilter = newFilter;
        getLoaderManager().restartLoader(Utils.ASSET_LOADER_ID, null, this);
        return true;
    }

    @Override
    public void onSearchViewClose() {
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader is reset so the list no longer reads from it.
        mAdapter.changeCursor(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first keeps only this fragment's items in the menu before the search view is
        // attached.
        menu.clear();
        inflater.inflate(R.menu.menu_asset, menu);
        setHasSearchView(this, menu, R.id.menu_search);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.menu_barcode_scan) {
            // The scan result comes back through onOdooActivityResult, registered in
            // onViewCreated.
            IntentIntegrator scanIntegrator = new IntentIntegrator(getActivity());
            scanIntegrator.initiateScan();
        } else if (id == R.id.menu_map_view) {
            // The map screen is given the same grouping arguments as this list.
            Bundle extra = extra(mType);
            parent().loadFragment(new AssetsMap(), true, extra);
        } else if (id == R.id.menu_sync) {
            onRefresh();
        } else if (id == R.id.menu_advanced_search) {
            AdvancedSearchDialog searchDialog = new AdvancedSearchDialog(getContext());
            searchDialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        syncData();
    }

    private void syncData() {
        // Without a network the refresh indicator is hidden and a toast explains why; with one,
        // the sync request causes status changes that reload the list.
        if (inNetwork()) {
            parent().sync().requestSync(Asset.AUTHORITY);
            setSwipeRefreshing(true);
        } else {
            hideRefreshingProgress();
            Toast.makeText(getActivity(), _s(R.string.toast_network_required),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onNavigationItemSelected(int position, long itemId) {
        // Position 1 is Category, 2 is Location, and 0 or any other position falls back to All;
        // Team and Survey can only come from the fragment arguments.
        switch (position) {
            default:
                mType = Utils.AssetGrouping.All;
                mCurFilter = mType.toString();
                mAdapter.setHasSectionIndexers(false, null);
                break;
            case 1:
                mType = Utils.AssetGrouping.Category;
                mCurFilter = mType.toString();
                mAdapter.setHasSectionIndexers(true, "category_name");
                break;
            case 2:
                mType = Utils.AssetGrouping.Location;
                mCurFilter = mType.toString();
                mAdapter.setHasSectionIndexers(true, "location_name");
                break;

        }
        getLoaderManager().restartLoader(Utils.ASSET_LOADER_ID, null, this);
        return true;
    }

    @Override
    public void onClick(View v) {
        // The add button opens the detail screen with no row, the up button scrolls the list back
        // to its first item.
        int id = v.getId();
        if (id == R.id.fabButton) {
            loadDetailActivity(null);
        } else if (id == R.id.fabButtonUp) {
            mAssetList.smoothScrollToPosition(0);
        }
    }

    private void loadDetailActivity(ODataRow row) {
        // A null row leaves the extras null; a chosen row passes its primary key data, plus the
        // assignment id when the list is filtered by one.
        Bundle data = null;
        if (row != null) {
            data = row.getPrimaryBundleData();
            if (assignId > 0)
                data.putInt("extra_key_assign_id", assignId);
        }
        IntentUtils.startActivity(getActivity(), AssetDetails2.class, data);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter item at the tapped position is a cursor, converted to a data row for the
        // detail screen.
        ODataRow row = OCursorUtils.toDatarow((Cursor) mAdapter.getItem(position));
        loadDetailActivity(row);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // ASSET_LOADER_ID is the only loader this fragment starts.
        getLoaderManager().destroyLoader(Utils.ASSET_LOADER_ID);
    }

    @Override
    public void onOdooActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results carrying the scan integrator's request code are handled; a cancelled scan
        // gives no contents and does nothing.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanningResult != null && scanningResult.getContents() != null) {
                // The trimmed scanned text is matched against the local barcode column, and the
                // returned row is opened, otherwise a short "No data found" toast is shown.
                String scanContent = scanningResult.getContents().trim();
                ODataRow assetData = OModel.browse((Integer) null, "barcode = ?", new String[]{scanContent}, new Asset(getContext(), null));
                if (assetData != null) {
                    loadDetailActivity(assetData);
                } else {
                    Toast.makeText(getContext(), "No data found", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Being an inner class, the dialog writes the enclosing fragment's search fields directly and
     * reloads its loader.
     */
    @SuppressLint("ValidFragment")
    class AdvancedSearchDialog extends AdvancedSearchDialogBase {

        public AdvancedSearchDialog(Context context) {
            super(context);
        }

        /**
         * Hands the asset model to the dialog so its columns are the ones offered for filtering.
         */
        @Override
        public OModel getModel() {
            return db();
        }

        @Override
        public void onFiltersSet(FilterParams params) {
            searchColumn = params.getSelectedColumnName();
            searchOption = params.getSelectedFilterOption();
            searchFilter = params.getFilterText();
            getLoaderManager().restartLoader(Utils.ASSET_LOADER_ID, null, Assets.this);
        }
    }
}
