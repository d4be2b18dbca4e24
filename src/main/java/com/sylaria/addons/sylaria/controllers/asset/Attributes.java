/*
 * Lists the attribute values of one asset and lets the user add new ones. The activity passes its
 * intent extras to an inner fragment as arguments. That fragment loads the AttributeValue rows
 * whose asset_id equals the extras' "_id" through a CursorLoader, then binds each row with its
 * attribute name looked up in AssetAttributes. When a load finishes, the list or a no-data view
 * appears after a 500 ms delay. The floating button opens a dialog whose confirmation reloads the
 * list. A swipe, or a table found empty, requests a sync of AttributeValue.
 */
package com.sylaria.addons.sylaria.controllers.asset;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.sylaria.R;
import com.sylaria.addons.sylaria.controllers.asset.dialog.AddAttributeDialog;
import com.sylaria.addons.sylaria.controllers.asset.dialog.DialogListener;
import com.sylaria.addons.sylaria.models.asset.AssetAttributes;
import com.sylaria.addons.sylaria.models.asset.AttributeValue;
import com.sylaria.addons.sylaria.support.base.RdActivity;
import com.sylaria.addons.sylaria.support.base.RdBaseFragment;
import com.sylaria.addons.sylaria.support.base.utils.RdActivityUtils;
import com.sylaria.core.orm.ODataRow;
import com.sylaria.core.support.addons.fragment.ISyncStatusObserverListener;
import com.sylaria.core.support.list.OCursorListAdapter;
import com.sylaria.core.utils.OControls;

import java.util.ArrayList;
import java.util.List;

public class Attributes extends RdActivity {

    public static final String TAG = Attributes.class.getSimpleName();

    private Bundle extra;
    private AttributesFragment fragment;

    @Override
    public int getContentView() {
        return R.layout.rd_activity_layout;
    }

    @Override
    public void initFragment() {
        // The intent extras become the fragment's arguments. Without them, the fragment lists
        // every attribute value and cannot add one.
        fragment = new AttributesFragment();
        extra = getIntent().getExtras();
        loadFragment(fragment, false, extra);
    }

    /***********************************************
     *********************** Attribute Fragment
     ***********************************************
     */
    public static class AttributesFragment extends RdBaseFragment implements ISyncStatusObserverListener, OCursorListAdapter.OnViewBindListener, LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

        /**
         * One id for initLoader and both restartLoader calls, so each restart replaces the same
         * loader.
         */
        private final int ATTRIBUTE_LIST_LOADER_ID = 3;
        private View mView;
        private ListView listView;
        private OCursorListAdapter mAdapter;
        private ActionBar actionBar;
        private Bundle extras;
        private AssetAttributes assetAttributes;
        private AddAttributeDialog dialog;
        /**
         * Limits the automatic sync on an empty table to one request per fragment instance.
         */
        private boolean syncRequested = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            setHasOptionsMenu(true);
            setHasSyncStatusObserver(TAG, this, db());
            return inflater.inflate(R.layout.common_list_layout, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            super.onCreate(savedInstanceState);

            extras = getArguments();
            mView = view;
            listView = (ListView) mView.findViewById(R.id.listview);
            // The adapter starts with no cursor, so the check below skips it and the list gets its
            // adapter once a load finishes.
            mAdapter = new OCursorListAdapter(getActivity(), null, R.layout.attribute_row_item);
            mAdapter.setOnViewBindListener(this);

            if (mAdapter.getCursor() != null) {
                listView.setAdapter(mAdapter);
            }

            // Used in onViewBind to turn an id_attribute into its name.
            assetAttributes = new AssetAttributes(getActivity(), null);

            //bottom floating button
            setHasFloatingButton(view, R.id.fabButton, this);


            //sets the ActionBar, its title and colour
            actionBar = RdActivityUtils.setActionbar(parent(), R.id.toolbar, false);
            actionBar.setTitle("Asset Attributes");
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ff6d00")));

            if (extras != null) {
                // The dialog exists only when extras do, and onClick checks extras too, so it is
                // never shown while null.
                dialog = new AddAttributeDialog(getActivity(), extras);
            }

            // Enables automatic sync for the attribute definitions that supply the names shown in
            // each row.
            parent().sync().setAutoSync(AssetAttributes.AUTHORITY, true);
            getLoaderManager().initLoader(ATTRIBUTE_LIST_LOADER_ID, null, this);
        }

        @Override
        public void onStatusChange(Boolean refreshing) {
            // Any sync status change reruns the query, so rows pulled in by a sync appear without
            // user action.
            getLoaderManager().restartLoader(ATTRIBUTE_LIST_LOADER_ID, null, this);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
            StringBuilder selection = new StringBuilder();
            List<String> arguments = new ArrayList<>();
            // Example: extras with _id 12 give the selection "asset_id = ?" with arguments {"12"}.
            // Without extras, both stay null, and the loader returns all rows in default order.
            if (extras != null) {
                //we are selecting all attributes of particular asset
                selection.append("asset_id").append(" = ?");
                arguments.add(extras.getInt("_id") + "");
            }

            String query = (!selection.toString().isEmpty()) ? selection.toString() : null;
            String[] queryValues = arguments.size() > 0 ? arguments.toArray(new String[arguments.size()]) : null;

            //Returns a new CursorLoader
            return new CursorLoader(getActivity(), db().uri(), null, query, queryValues, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The adapter takes the new cursor at once; only the visibility switch waits.
            mAdapter.changeCursor(data);

            if (data.getCount() > 0) {
                // After 500 ms, hides the progress bar and the empty view, shows the list with
                // swipe refresh and attaches the adapter.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OControls.setGone(mView, R.id.loadingProgress);
                        OControls.setVisible(mView, R.id.swipe_container);
                        OControls.setGone(mView, R.id.customer_no_items);

                        setHasSwipeRefreshView(mView, R.id.swipe_container, AttributesFragment.this);
                        listView.setAdapter(mAdapter);
                    }
                }, 500);
            } else {

                // Shows the no-data view with its own swipe refresh, so the user can still pull to
                // sync.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OControls.setGone(mView, R.id.loadingProgress);
                        OControls.setGone(mView, R.id.swipe_container);
                        OControls.setVisible(mView, R.id.customer_no_items);

                        setHasSwipeRefreshView(mView, R.id.customer_no_items, AttributesFragment.this);

                        OControls.setImage(mView, R.id.icon, R.drawable.ic_no_data);
                        OControls.setText(mView, R.id.title, _s(R.string.label_no_data_found));
                        OControls.setText(mView, R.id.subTitle, "");
                    }
                }, 500);

                // sync the database if empty
                if (db().isEmptyTable()) {
                    if (!syncRequested) {
                        syncRequested = true;
                        onRefresh();
                    }
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            mAdapter.changeCursor(null);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.fabButton) {
                // add new attribute dialog
                if (extras != null) {
                    dialog.show();
                    // The listener is attached each time the dialog opens. On confirmation, the
                    // loader restarts so the new value shows.
                    dialog.setDialogListener(new DialogListener() {
                        @Override
                        public void onPositiveButtonSelected(int newId) {
                            //must reinitialize cursor loader
                            getLoaderManager().restartLoader(ATTRIBUTE_LIST_LOADER_ID, null, AttributesFragment.this);
                        }
                    });
                }
            }
        }

        @Override
        public void onRefresh() {
            if (inNetwork()) {
                // Syncs AttributeValue, the model this list reads; the spinner shows until the
                // sync status changes.
                parent().sync().requestSync(AttributeValue.AUTHORITY);
                setSwipeRefreshing(true);
            } else {
                hideRefreshingProgress();
                Toast.makeText(getActivity(), _s(R.string.toast_network_required), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onViewBind(View view, Cursor cursor, ODataRow row) {
            String name = "";
            // An attribute name of "false" stands for no value and is shown as empty. The value
            // and description columns are treated the same way.
            if (!assetAttributes.getName(row.getInt("id_attribute")).equals("false")) {
                name = assetAttributes.getName(row.getInt("id_attribute"));
            }

            OControls.setText(view, R.id.name, name);
            OControls.setText(view, R.id.value, (!row.getString("value").equals("false")) ? row.getString("value") : "");
            OControls.setText(view, R.id.description, (!row.getString("description").equals("false")) ? row.getString("description") : "");
        }

        @Override
        public Class<AttributeValue> database() {
            return AttributeValue.class;
        }
    }

}
