/*
 * Shows the asset lines of one assignment in a list with sticky section headers keyed on the asset
 * name, fed by a cursor loader over the AssignmentLine table. onViewCreated reads the assignment
 * id from the arguments, builds the adapter and starts the loader. onCreateLoader turns that id
 * and any search text into a query, and onLoadFinished swaps in the cursor and then, after a short
 * delay, shows either the list or an empty-state panel. Each bound row looks up its asset record
 * through the Asset model to fill the thumbnail and text fields. A sync-status change or new
 * search text restarts the same loader so the list is queried again.
 */
package com.sylaria.addons.sylaria.controllers.assignment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.widget.ImageView;

import com.sylaria.R;
import com.sylaria.addons.sylaria.models.asset.Asset;
import com.sylaria.addons.sylaria.models.assignment.AssignmentLine;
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
import com.sylaria.core.utils.BitmapUtils;
import com.sylaria.core.utils.OControls;
import com.google.zxing.integration.android.IntentIntegrator;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public abstract class AssignmentLines extends BaseFragment implements ISyncStatusObserverListener, LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener, OCursorListAdapter.OnViewBindListener, IOnSearchViewChangeListener, View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String TAG = AssignmentLines.class.getSimpleName();
    /**
     * Holds the same value as TAG, and is the key this fragment registers its sync observer under
     * in onCreateView.
     */
    public static final String KEY = AssignmentLines.class.getSimpleName();

    private ActionBar actionBar;
    private List<ODataRow> answers;
    private IrAttachment irAttachment;
    private List<ODataRow> attachments;
    /**
     * Model used by onViewBind to fetch the asset behind each line. It is built in onCreate so it
     * exists before the loader delivers any rows.
     */
    private Asset asset;
    private OFileManager fileManager;
    private View mView;
    /**
     * Search-box text; null means the query has no name clause.
     */
    private String mCurFilter = null;
    private StickyListHeadersListView mAssetList = null;
    private StickySectionHeadersListviewAdapter mAdapter = null;
    /**
     * Set on the first automatic refresh so an empty table starts a sync at most once per fragment
     * instance.
     */
    private boolean syncRequested = false;

    /**
     * Stays -1 until onViewCreated reads the arguments; any value of zero or below turns off the
     * assignment filter in onCreateLoader.
     */
    private int assignId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        asset = new Asset(getActivity(), null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Registers this fragment, under KEY, as the sync observer for db(), which is how
        // onStatusChange gets called.
        setHasSyncStatusObserver(KEY, this, db());
        // The shared layout provides every view id used later, such as listview, fabButton,
        // loadingProgress, swipe_container and customer_no_items.
        return inflater.inflate(R.layout.pinned_list_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mView = view;
        // getArguments() must not be null here; when the key is missing the default of -1 makes
        // the list show the lines of every assignment.
        assignId = getArguments().getInt("extra_key_assign_id", -1);

        // Setup List View & Adapter
        mAssetList = (StickyListHeadersListView) view.findViewById(R.id.listview);

        // The adapter starts without a cursor, so the list is normally attached later, in
        // onLoadFinished, once data arrives.
        mAdapter = new StickySectionHeadersListviewAdapter(getActivity(), null, R.layout.asset_row_item);
        mAdapter.setOnViewBindListener(this);
        // Headers come from asset_name, which is also the loader's sort column, so rows sharing a
        // header sit together.
        mAdapter.setHasSectionIndexers(true, "asset_name");

        if (mAdapter.getCursor() != null) {
            mAssetList.setAdapter(mAdapter);
        }

        mAssetList.setOnItemClickListener(this);

        // Clicks on the floating button are routed to this fragment's onClick.
        setHasFloatingButton(view, R.id.fabButton, this);

        //Setup ActionBar title
        actionBar = parent().getSupportActionBar();
        actionBar.setTitle("Assignment Assets");
        actionBar.setDisplayShowTitleEnabled(true);

        // The loader id must match the restartLoader calls in onStatusChange and
        // onSearchViewTextChange, or those calls would start a second loader instead of reloading
        // this one.
        getLoaderManager().initLoader(Utils.ASSIGNMENT_LINE_LOADER_ID, null, this);
    }

    @Override
    public List<ODrawerItem> drawerMenus(Context context) {
        // This fragment adds no drawer entries.
        return null;
    }

    @Override
    public Class<AssignmentLine> database() {
        // Binds db() to AssignmentLine, so db().uri() in the loader and isEmptyTable() in
        // onLoadFinished both read that table.
        return AssignmentLine.class;
    }

    @Override
    public void onStatusChange(Boolean refreshing) {
        /**Reload the Cursor Data when the Sync status changes*/
        getLoaderManager().restartLoader(Utils.ASSIGNMENT_LINE_LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arguments) {
        String where = "";
        List<String> args = new ArrayList<>();
        // Only a positive id adds the assignment clause. With -1 or 0 and no search text,
        // selection and args stay null and the loader returns all rows.
        if (assignId > 0) {
            where = "assign_id = ?";
            args.add("" + assignId);
        }
        // Search-box text matches the asset name.
        if (mCurFilter != null) {
            where += (where.length() > 0 ? " AND " : "") + "asset_name like ?";
            args.add("%" + mCurFilter + "%");
        }

        // An empty clause becomes a null selection, and an empty args list becomes null, so the
        // CursorLoader gets no filter at all.
        String selection = where.length() > 0 ? where : null;
        String[] selectionArgs = args.size() > 0 ? args.toArray(new String[args.size()]) : null;
        return new CursorLoader(getActivity(), db().uri(), null, selection, selectionArgs, "asset_name");

    }

    @Override
    public void onViewBind(View view, Cursor cursor, ODataRow row) {
        // Each bound row browses its asset by id_asset, so every visible row costs one lookup.
        ODataRow assetRow = asset.browse(row.getInt("id_asset"));

        ImageView thumbnail = (ImageView) view.findViewById(R.id.imageView);

        // A thumb_img holding the string "false" means no image is stored, so a letter image built
        // from the asset name is shown. Any other value is parsed as a URI and loaded by Picasso.
        if (assetRow.getString("thumb_img").equals("false")) {
            Bitmap img = BitmapUtils.getAlphabetImage(getActivity(), assetRow.getString("name"));
            thumbnail.setImageBitmap(img);
        } else {
            Uri uri = Uri.parse(assetRow.getString("thumb_img"));
            Picasso.with(getActivity()).load(uri).into(thumbnail);
        }

        OControls.setText(view, R.id.info1, assetRow.getString("code_reference"));
        OControls.setText(view, R.id.info2, assetRow.getString("name"));
        OControls.setText(view, R.id.info3, assetRow.getString("location_name"));
        // Survey and category names stored as "false" are shown as blank rather than as that text.
        OControls.setText(view, R.id.info4, assetRow.getString("survey_name").equals("false") ? "" : assetRow.getString("survey_name"));
        OControls.setText(view, R.id.info5, assetRow.getString("category_name").equals("false") ? "" : assetRow.getString("category_name"));


    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.changeCursor(data);

        // Both branches wait 500 ms before changing the views. The list adapter is attached only
        // inside the delayed task for a non-empty result.
        if (data.getCount() > 0) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    OControls.setGone(mView, R.id.loadingProgress);
                    OControls.setVisible(mView, R.id.swipe_container);
                    OControls.setGone(mView, R.id.customer_no_items);
                    // Pull-to-refresh is wired to whichever container is visible, so a refresh can
                    // be started from the list and from the empty panel alike.
                    setHasSwipeRefreshView(mView, R.id.swipe_container, AssignmentLines.this);
                    mAssetList.setAdapter(mAdapter);
                }
            }, 500L);
        } else {

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    OControls.setGone(mView, R.id.loadingProgress);
                    OControls.setGone(mView, R.id.swipe_container);
                    OControls.setVisible(mView, R.id.customer_no_items);
                    setHasSwipeRefreshView(mView, R.id.customer_no_items, AssignmentLines.this);
                    OControls.setImage(mView, R.id.icon, R.drawable.ic_no_data);
                    OControls.setText(mView, R.id.title, _s(R.string.label_no_data_found));
                    OControls.setText(mView, R.id.subTitle, "");
                }
            }, 500L);

            // An automatic sync starts only when the whole table is empty. A search with no
            // matches over a table that holds data does not trigger one.
            if (db().isEmptyTable() && !syncRequested) {
                syncRequested = true;
                onRefresh();
            }
        }
    }

    @Override
    public boolean onSearchViewTextChange(String newFilter) {
        // An empty string gives the pattern "%%", which keeps every row whose asset_name is not
        // null.
        mCurFilter = newFilter;
        // Reuses the same loader id so the query is rebuilt.
        getLoaderManager().restartLoader(Utils.ASSIGNMENT_LINE_LOADER_ID, null, this);
        return true;
    }

    @Override
    public void onSearchViewClose() {

    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader resets, so the list stops reading data the
        // loader no longer owns.
        mAdapter.changeCursor(null);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes items added by others, so only menu_asset's entries remain.
        menu.clear();
        inflater.inflate(R.menu.menu_asset, menu);
        // Connects the search item so text changes reach onSearchViewTextChange.
        setHasSearchView(this, menu, R.id.menu_search);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_barcode_scan:
                // The integrator is built from the hosting activity, so the scan result goes back
                // to that activity, not to this fragment.
                IntentIntegrator scanIntegrator = new IntentIntegrator(getActivity());
                scanIntegrator.initiateScan();
                break;
        }
        // The superclass is called for every item, including the scan item.
        return super.onOptionsItemSelected(item);
    }

}
