/*
 * Lists the attribute values recorded for one asset and lets the user add more. A CursorLoader
 * queries the model's URI for rows whose asset_id matches the _id in the asset bundle.
 * onLoadFinished swaps that cursor into an OCursorListAdapter, whose bind callback fills each row.
 * The bundle comes from the fragment arguments or, failing that, from the newest row in this
 * fragment's table with id zero or below. Sync status changes and a confirmed add-attribute dialog
 * both restart the same loader, and an empty table starts one sync request.
 */
package com.sylaria.addons.sylaria.controllers.asset;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.sylaria.addons.sylaria.support.base.RdBaseFragment;
import com.sylaria.core.orm.ODataRow;
import com.sylaria.core.support.addons.fragment.ISyncStatusObserverListener;
import com.sylaria.core.support.list.OCursorListAdapter;
import com.sylaria.core.support.sync.SyncUtils;
import com.sylaria.core.utils.OControls;

import java.util.ArrayList;
import java.util.List;

import odoo.controls.fab.FloatingActionButton;

public class AssetAttributesFragment extends RdBaseFragment implements
    ISyncStatusObserverListener, OCursorListAdapter.OnViewBindListener,
    LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener,
    View.OnClickListener{
    /**
     * Loader id shared by initLoader and every restartLoader call, so each restart replaces the
     * same attribute query instead of adding a second one.
     */
    private final int ATTRIBUTE_LIST_LOADER_ID = 3;
    private OCursorListAdapter mAdapter;
    /**
     * Asset bundle whose _id drives the query; it stays null until the arguments or a fallback row
     * supply it, and while it is null the add button shows a toast instead of the dialog.
     */
    private Bundle extras;
    private View mView;
    private ListView listView;
    private FloatingActionButton fabToTop;
    private AssetAttributes assetAttributes;
    /**
     * Set when the first automatic sync starts, so later empty loads on an empty table do not
     * request sync again.
     */
    private boolean syncRequested = false;
    private AddAttributeDialog dialog;

    public static Fragment create(Bundle arguments){
        Fragment fragment = new AssetAttributesFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        // Registers this fragment for sync status callbacks; they arrive in onStatusChange, which
        // reloads the list.
        setHasSyncStatusObserver(TAG, this, db());
        return inflater.inflate(R.layout.nested_list_layout,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        extras = getArguments();
        mView = view;

        listView = (ListView)mView.findViewById(R.id.listview);
        mAdapter = new OCursorListAdapter(getActivity(), null, R.layout.attribute_row_item);
        mAdapter.setOnViewBindListener(this);

        // The adapter starts with no cursor, so the list is normally attached in onLoadFinished
        // once rows arrive.
        if (mAdapter.getCursor() != null) {
            listView.setAdapter(mAdapter);
        }

        assetAttributes = new AssetAttributes(getActivity(),null);
        setHasFloatingButton(view,R.id.fabButton,this);
        fabToTop = (FloatingActionButton)mView.findViewById(R.id.fabButtonUp);
        fabToTop.setVisibility(View.GONE);

        // With no arguments, the newest row (by descending _id) with id zero or below supplies the
        // bundle. The dialog is only created when such a row exists.
        if (extras != null) {
            dialog = new AddAttributeDialog(getActivity(),extras);
        } else {
            List<ODataRow> rows = db().select(null,"id <= ?",new String[]{"0"},"_id desc");
            if (rows.size() >0) {
                ODataRow row = rows.get(0);
                extras = row.getPrimaryBundleData();
                dialog = new AddAttributeDialog(getActivity(),extras);
            }
        }

        // Auto sync is switched on for the attribute authority before the first load starts.
        sync().setAutoSync(AssetAttributes.AUTHORITY,true);
        getLoaderManager().initLoader(ATTRIBUTE_LIST_LOADER_ID,null,this);
    }

    public SyncUtils sync() { return SyncUtils.get(getContext()); }

    @Override
    public void onStatusChange(Boolean refreshing) {
        // Any sync status change reruns the query, so newly synced rows show up.
        getLoaderManager().restartLoader(ATTRIBUTE_LIST_LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String queryRestrict = null;
        String[] selectionArgs  = null;
        StringBuilder queryItems = new StringBuilder();
        List<String> args = new ArrayList<>();

        // This fallback also requires isTempData to be true, unlike the one in onViewCreated, and
        // runs only while extras is still null.
        if (extras == null) {
            List<ODataRow> rows = db().select(null, "id <= ? and isTempData = ?",
                new String[]{"0","true"}, "_id desc");
            if (rows.size() >0) {
                ODataRow row = rows.get(0);
                extras = row.getPrimaryBundleData();
            }
        }


        // The query selects rows whose asset_id equals the bundle's _id. For example, _id 7 gives
        // selection "asset_id = ?" with args {"7"}. Without a bundle no asset matches (0).
        queryItems.append("asset_id").append(" = ?");
        args.add("" + (extras != null ? extras.getInt("_id") : 0));

        // Both checks pass on every call, since exactly one clause and one argument are added
        // above.
        if (!queryItems.toString().isEmpty()){
            queryRestrict = queryItems.toString();
        }

        if (args.size() > 0){
            selectionArgs = args.toArray(new String[args.size()]);
        }

        return new CursorLoader(getActivity(),
                db().uri(),
                null,
                queryRestrict,
                selectionArgs,
                null);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // The adapter takes the new cursor first, so it is already filled when the delayed task
        // attaches it to the list.
        mAdapter.changeCursor(data);

        // Both branches wait 500 ms before hiding the progress view and showing either the list or
        // the no-data panel. The swipe-refresh listener is attached to whichever of the two is
        // shown.
        if(data.getCount() > 0){
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    OControls.setGone(mView,R.id.loadingProgress);
                    OControls.setVisible(mView,R.id.swipe_container);
                    OControls.setGone(mView,R.id.customer_no_items);
                    setHasSwipeRefreshView(mView,R.id.swipe_container,AssetAttributesFragment.this);
                    listView.setAdapter(mAdapter);
                }
            }, 500);
        }
        else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    OControls.setGone(mView,R.id.loadingProgress);
                    OControls.setGone(mView,R.id.swipe_container);
                    OControls.setVisible(mView,R.id.customer_no_items);
                    setHasSwipeRefreshView(mView,R.id.customer_no_items,AssetAttributesFragment.this);
                    OControls.setImage(mView,R.id.icon,R.drawable.ic_no_data);
                    OControls.setText(mView,R.id.title,_s(R.string.label_no_data_found));
                    OControls.setText(mView,R.id.subTitle,"");
                }
            }, 500);

            // An empty result starts a sync only when the whole table is empty and none was
            // requested yet; if rows exist for other assets, no sync is started.
            if(db().isEmptyTable() && !syncRequested){
                syncRequested = true;
                onRefresh();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.changeCursor(null);
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.fabButton){
            if (extras != null) {
                // The listener is set after show() and replaces any earlier one; a confirmed add
                // reruns the loader so the new attribute appears.
                dialog.show();
                dialog.setDialogListener(new DialogListener() {

                    @Override
                    public void onPositiveButtonSelected(int newId) {
                        getLoaderManager().restartLoader(ATTRIBUTE_LIST_LOADER_ID,null,AssetAttributesFragment.this);
                    }
                });
            } else {
                Toast.makeText(getContext(),"You need to save newly created asset",Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRefresh() {
        // Without network, the refresh spinner is hidden and a toast is shown instead of syncing.
        if(inNetwork())
        {
            // Sync is requested on the attribute value authority; when its status changes,
            // onStatusChange reloads the list.
            sync().requestSync(AttributeValue.AUTHORITY);
            setSwipeRefreshing(true);
        }
        else {
            hideRefreshingProgress();
            Toast.makeText(getActivity(),_s(R.string.toast_network_required), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onViewBind(View view, Cursor cursor, ODataRow row) {
        String attributeName = "";

        // Fields stored as the string "false" display as empty. For example, a value of "false"
        // shows "", while "12 kg" shows as is. For a real name, the lookup runs twice.
        if(!assetAttributes.getName(row.getInt("id_attribute")).equals("false")){
            attributeName = assetAttributes.getName(row.getInt("id_attribute"));
        }

        OControls.setText(view,R.id.name,attributeName);
        OControls.setText(view,R.id.value, !row.getString("value").equals("false")?row.getString("value"):"");
        OControls.setText(view,R.id.description, !row.getString("description").equals("false")?row.getString("description"):"");
    }

    /**
     * Names AttributeValue as the model class this fragment works with.
     */
    @Override
    public Class<AttributeValue> database() {
        return AttributeValue.class;
    }
}
