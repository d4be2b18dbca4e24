/*
 * Lists work orders (Assignment rows) in a list with sticky section headers. The rows are grouped
 * by all, asset category, location or work-order type, chosen first from the arguments and then
 * from the action bar drop-down. The grouping in mType sets both the header column
 * (getListAdapter, onNavigationItemSelected) and the filter and sort order in onCreateLoader, so
 * those places must agree; search text adds a name match on top. Results show the list or an empty
 * panel after a short delay, and an empty table triggers one sync. Tapping a row opens the Assets
 * fragment for that work order, and every resume asks for a sync when online.
 */
package com.sylaria.addons.sylaria.controllers.assignment;

import android.content.Context;
import android.database.Cursor;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.sylaria.R;
import com.sylaria.addons.sylaria.controllers.asset.Assets;
import com.sylaria.addons.sylaria.models.assignment.Assignment;
import com.sylaria.addons.sylaria.support.listview.StickySectionHeadersListviewAdapter;
import com.sylaria.addons.sylaria.utils.Utils;
import com.sylaria.base.addons.ir.IrAttachment;
import com.sylaria.base.addons.ir.feature.OFileManager;
import com.sylaria.core.orm.ODataRow;
import com.sylaria.core.support.addons.fragment.BaseFragment;
import com.sylaria.core.support.addons.fragment.IOnSearchViewChangeListener;
import com.sylaria.core.support.addons.fragment.ISyncStatusObserverListener;
import com.sylaria.core.support.drawer.ODrawerItem;
import com.sylaria.core.support.list.OCursorListAdapter;
import com.sylaria.core.utils.OControls;
import com.sylaria.core.utils.OCursorUtils;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class Assignments extends BaseFragment implements ISyncStatusObserverListener, LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener, OCursorListAdapter.OnViewBindListener, IOnSearchViewChangeListener, View.OnClickListener, AdapterView.OnItemClickListener, ActionBar.OnNavigationListener {

    public static final String TAG = Assignments.class.getSimpleName();
    public static final String KEY = Assignments.class.getSimpleName();

    private ActionBar actionBar;
    private List<ODataRow> answers;
    private IrAttachment irAttachment;
    private List<ODataRow> attachments;
    private OFileManager fileManager;
    private View mView;
    private String mCurFilter = null;
    /**
     * Search-box text read by onCreateLoader; null means no name clause.
     */
    private String searchFilter = null;
    private StickyListHeadersListView mAssetList = null;
    private StickySectionHeadersListviewAdapter mAdapter = null;
    private boolean syncRequested = false;

    /**
     * Starts as All and is replaced in onViewCreated from the arguments, then changed whenever a
     * drop-down entry is picked.
     */
    private Utils.WOGrouping mType = Utils.WOGrouping.All;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        irAttachment = new IrAttachment(getActivity(), null);
        fileManager = new OFileManager(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        setHasSyncStatusObserver(KEY, this, db());
        return inflater.inflate(R.layout.pinned_list_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mView = view;
        // The arguments must carry this key, which extra() writes. Enum.valueOf throws on a null
        // or unknown name, so missing arguments fail here.
        mType = Utils.WOGrouping.valueOf(getArguments().getString("extra_wo_key_type"));

        // Setup List View & Adapter
        mAssetList = (StickyListHeadersListView) view.findViewById(R.id.listview);
        // getListAdapter also assigns mAdapter itself; the assignment here repeats that.
        mAdapter = getListAdapter();
        if (mAdapter.getCursor() != null) {
            mAssetList.setAdapter(mAdapter);
        }

        mAssetList.setOnItemClickListener(this);

        setHasFloatingButton(view, R.id.fabButton, this);


        //Setup ActionBar :-> NavigationMode &  OnNavigationListener to ActionBar
        actionBar = parent().getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        // The drop-down positions from woGroupAction are mapped to groupings in
        // onNavigationItemSelected: 1 is category, 2 is location, 3 is type, and any other
        // position is All.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        String[] dropdownValues = getResources().getStringArray(R.array.woGroupAction);
        ArrayAdapter<String> navSpinnerAdapter = new ArrayAdapter<String>(actionBar.getThemedContext(),
                android.R.layout.simple_spinner_item, android.R.id.text1, dropdownValues);
        navSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actionBar.setListNavigationCallbacks(navSpinnerAdapter, this);


        // The loader id must match the restartLoader calls below.
        getLoaderManager().initLoader(Utils.ASSIGNMENT_LOADER_ID, null, this);
    }

    /**
     * Picks the header column for the current grouping. It must match the sort column chosen in
     * onCreateLoader, or rows under one header would be scattered.
     */
    private StickySectionHeadersListviewAdapter getListAdapter() {
        mAdapter = new StickySectionHeadersListviewAdapter(getActivity(), null, R.layout.common_row_item);
        mAdapter.setOnViewBindListener(this);

        switch (mType) {
            case AssetCategory:
                mAdapter.setHasSectionIndexers(true, "category_name");
                break;
            case Location:
                mAdapter.setHasSectionIndexers(true, "location_name");
                break;
            case WOType:
                mAdapter.setHasSectionIndexers(true, "assign_type");
                break;
            default:
                mAdapter.setHasSectionIndexers(true, "name");
                break;
        }

        return mAdapter;
    }

    @Override
    public List<ODrawerItem> drawerMenus(Context context) {
        // Builds two drawer entries. The first reopens this fragment with the current grouping
        // packed in its extra, and the second opens WORequest with no extra.
        List<ODrawerItem> items = new ArrayList<>();
        items.add(new ODrawerItem(KEY)
                .setTitle("Work Orders")
                .setIcon(R.drawable.ic_action_work)
                .setExtra(extra(mType))
                .setInstance(new Assignments()));

        items.add(new ODrawerItem(KEY)
                .setTitle("W/O Request")
                .setIcon(R.drawable.ic_add_rule)
                .setExtra(null)
                .setInstance(new WORequest()));

        return items;

    }


    /**
     * Packs the grouping's toString under the key that onViewCreated passes to valueOf.
     */
    public Bundle extra(Utils.WOGrouping type) {
        Bundle extra = new Bundle();
        extra.putString("extra_wo_key_type", type.toString());
        return extra;
    }

    @Override
    public Class<Assignment> database() {
        // Binds db() to the Assignment table used by the loader, onViewBind and isEmptyTable().
        return Assignment.class;
    }

    @Override
    public void onStatusChange(Boolean refreshing) {
        /**Reload the Cursor Data when the Sync status changes*/
        getLoaderManager().restartLoader(Utils.ASSIGNMENT_LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = null;
        String[] selectionArgs = null;
        String order;
        // The grouped modes leave out rows whose group column holds the string "false", so no
        // header appears for a missing value. All mode has no filter and sorts by name,
        // descending.
        switch (mType) {
            case AssetCategory:
                selection = "category_name != ?";
                selectionArgs = new String[]{"false"};
                order = "category_name";
                break;
            case Location:
                selection = "location_name != ?";
                selectionArgs = new String[]{"false"};
                order = "location_name";
                break;
            case WOType:
                selection = "assign_type != ?";
                selectionArgs = new String[]{"false"};
                order = "assign_type";
                break;
            default:
                order = "name desc";
                break;
        }
        // Search-box text matches the work order's name, within any grouping.
        if (searchFilter != null) {
            String like = "%" + searchFilter + "%";
            // Example: Location grouping with search text "A1" gives "location_name != ? AND name
            // like ?", the args {"false", "%A1%"}, sorted by location_name.
            selection = (selection != null ? selection + " AND " : "") + "name like ?";
            // Every grouped case sets exactly one argument, so keeping selectionArgs[0] and adding
            // the pattern keeps the args in step with the placeholders.
            selectionArgs = selectionArgs != null ? new String[]{selectionArgs[0], like} : new String[]{like};
        }
        return new CursorLoader(getActivity(), db().uri(), null, selection, selectionArgs, order);

    }

    @Override
    public void onViewBind(View view, Cursor cursor, ODataRow row) {
        OControls.setText(view, R.id.info1, row.getString("name"));
        OControls.setText(view, R.id.info2, row.getString("assign_date"));
        // The stored assign_type is passed through the model column's getSelection before display
        // instead of being shown raw.
        String assignType = db().getColumn("assign_type").getSelection(row.getString("assign_type"));
        OControls.setText(view, R.id.info3, assignType);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.changeCursor(data);

        // Either branch changes the views only after 500 ms. The list adapter is attached only in
        // the delayed task for a non-empty result.
        if (data.getCount() > 0) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    OControls.setGone(mView, R.id.loadingProgress);
                    OControls.setVisible(mView, R.id.swipe_container);
                    OControls.setGone(mView, R.id.customer_no_items);
                    // Pull-to-refresh is attached to whichever container is visible, so a refresh
                    // works in both states.
                    setHasSwipeRefreshView(mView, R.id.swipe_container, Assignments.this);
                    mAssetList.setAdapter(mAdapter);
                }
            }, 500L);
        } else {

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    OControls.setGone(mView, R.id.loadingProgress);
                    OControls.setGone(mView, R.id.swipe_container);
                    OControls.setVisible(mView, R.id.customer_no_items);
                    setHasSwipeRefreshView(mView, R.id.customer_no_items, Assignments.this);
                    OControls.setImage(mView, R.id.icon, R.drawable.ic_no_data);
                    OControls.setText(mView, R.id.title, _s(R.string.label_no_data_found));
                    OControls.setText(mView, R.id.subTitle, "");
                }
            }, 500L);

            // An automatic sync starts only for a completely empty table, and at most once per
            // instance; an empty search result alone does not trigger one.
            if (db().isEmptyTable() && !syncRequested) {
                syncRequested = true;
                onRefresh();
            }
        }
    }

    @Override
    public boolean onSearchViewTextChange(String newFilter) {
        searchFilter = newFilter;
        // Restarting under the same id rebuilds the query with the new text while the grouping
        // stays as it is.
        getLoaderManager().restartLoader(Utils.ASSIGNMENT_LOADER_ID, null, this);
        return true;
    }

    @Override
    public void onSearchViewClose() {

    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.changeCursor(null);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items added by others so only menu_asset's entries show.
        menu.clear();
        inflater.inflate(R.menu.menu_asset, menu);
        setHasSearchView(this, menu, R.id.menu_search);
    }

    @Override
    public boolean onNavigationItemSelected(int position, long itemId) {
        // Each case sets the grouping and moves the section indexer on the existing adapter to the
        // matching column. The restart below then makes onCreateLoader apply the matching filter
        // and sort.
        switch (position) {
            case 1: // AssetCategory
                mType = Utils.WOGrouping.AssetCategory;
                mCurFilter = mType.toString();
                mAdapter.setHasSectionIndexers(true, "category_name");
                break;
            case 2: // Location
                mType = Utils.WOGrouping.Location;
                mCurFilter = mType.toString();
                mAdapter.setHasSectionIndexers(true, "location_name");
                break;
            case 3: // WOType
                mType = Utils.WOGrouping.WOType;
                mCurFilter = mType.toString();
                mAdapter.setHasSectionIndexers(true, "assign_type");
                break;
            default: // All
                mType = Utils.WOGrouping.All;
                mCurFilter = mType.toString();
                mAdapter.setHasSectionIndexers(true, "name");
                break;
        }

        // Without this restart the headers would change but the rows would keep the old filter and
        // order.
        getLoaderManager().restartLoader(Utils.ASSIGNMENT_LOADER_ID, null, this);
        return true;
    }


    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter item at the tapped position is the cursor on that row. Its local _id is
        // passed as extra_key_assign_id, the key AssignmentLines also reads, and the Assets screen
        // opens with its Survey grouping.
        ODataRow row = OCursorUtils.toDatarow((Cursor) mAdapter.getItem(position));
        Bundle extra = new Bundle();
        extra.putString("extra_asset_key_type", Utils.AssetGrouping.Survey.toString());
        extra.putInt("extra_key_assign_id", row.getInt("_id"));
        Assets assets = new Assets();
        assets.setArguments(extra);
        parent().loadFragment(assets, true, extra);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh and the automatic empty-table refresh both end up in syncData.
        syncData();
    }

    private void syncData() {
        // When online, a sync is requested for Assignment.AUTHORITY and the spinner is shown; the
        // sync-status observer then calls onStatusChange, which reloads the list. When offline,
        // the spinner is hidden and a toast explains that a network is needed.
        if (inNetwork()) {
            parent().sync().requestSync(Assignment.AUTHORITY);
            setSwipeRefreshing(true);
        } else {
            hideRefreshingProgress();
            Toast.makeText(getActivity(), _s(R.string.toast_network_required), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A sync is requested on every resume, the first display included, whenever the network is
        // available.
        syncData();
    }

}
