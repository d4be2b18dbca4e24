package com.sylaria.addons.sylaria.controllers.assignment;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.sylaria.R;
import com.sylaria.addons.sylaria.models.asset.Asset;
import com.sylaria.addons.sylaria.models.assignment.AssignmentRequest;
import com.sylaria.addons.sylaria.support.listview.StickySectionHeadersListviewAdapter;
import com.sylaria.addons.sylaria.utils.GPSTracker;
import com.sylaria.base.addons.res.ResUsers;
import com.sylaria.core.orm.ODataRow;
import com.sylaria.core.orm.OValues;
import com.sylaria.core.support.OUser;
import com.sylaria.core.support.addons.fragment.BaseFragment;
import com.sylaria.core.support.addons.fragment.ISyncStatusObserverListener;
import com.sylaria.core.support.drawer.ODrawerItem;
import com.sylaria.core.support.list.OCursorListAdapter;
import com.sylaria.core.utils.IntentUtils;
import com.sylaria.core.utils.OControls;
import com.sylaria.core.utils.OCursorUtils;
import com.sylaria.core.utils.ODateUtils;

import java.util.ArrayList;
import java.util.List;

import odoo.controls.OForm;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Work-order requests: lists the local AssignmentRequest rows (name, asset, priority, report
 * date); the floating button files a new request for an asset in a dialog, and a row opens the
 * request's photos (WOReqImageList). Reached from the "W/O Request" entry that
 * Assignments.drawerMenus adds.
 */
public class WORequest extends BaseFragment implements ISyncStatusObserverListener, LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener, OCursorListAdapter.OnViewBindListener, View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String TAG = WORequest.class.getSimpleName();
    public static final String KEY = WORequest.class.getSimpleName();
    private static final int LOADER_ID = 3;

    private View mView;
    private Asset mAsset;
    private StickyListHeadersListView mRequestList = null;
    private StickySectionHeadersListviewAdapter mAdapter = null;
    private boolean mSyncRequested = false;
    private AlertDialog mDialog;

    public WORequest() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAsset = new Asset(getActivity(), null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasSyncStatusObserver(KEY, this, db());
        return inflater.inflate(R.layout.pinned_list_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mView = view;

        mRequestList = (StickyListHeadersListView) view.findViewById(R.id.listview);
        mAdapter = new StickySectionHeadersListviewAdapter(getActivity(), null, R.layout.common_row_item);
        mAdapter.setOnViewBindListener(this);
        mAdapter.setHasSectionIndexers(true, "name");
        mRequestList.setAdapter(mAdapter);
        mRequestList.setOnItemClickListener(this);

        setHasFloatingButton(view, R.id.fabButton, this);
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    /**
     * The "W/O Request" drawer entry is added by Assignments.drawerMenus; this screen adds none.
     */
    @Override
    public List<ODrawerItem> drawerMenus(Context context) {
        return new ArrayList<>();
    }

    @Override
    public Class<AssignmentRequest> database() {
        return AssignmentRequest.class;
    }

    @Override
    public void onStatusChange(Boolean refreshing) {
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), db().uri(), null, null, null, "report_date desc");
    }

    @Override
    public void onViewBind(View view, Cursor cursor, ODataRow row) {
        String assetName = row.getInt("id_asset") > 0 ? mAsset.getName(row.getInt("id_asset")) : "false";
        String priority = db().getColumn("priority").getSelection(row.getString("priority"));
        String reportDate = row.getString("report_date");
        OControls.setText(view, R.id.info1, row.getString("name"));
        OControls.setText(view, R.id.info2, assetName.equals("false") ? "" : assetName);
        OControls.setText(view, R.id.info3, (priority != null ? priority : "")
                + (reportDate.equals("false") ? "" : " - " + reportDate));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.changeCursor(data);
        OControls.setGone(mView, R.id.loadingProgress);
        if (data.getCount() > 0) {
            OControls.setVisible(mView, R.id.swipe_container);
            OControls.setGone(mView, R.id.customer_no_items);
            setHasSwipeRefreshView(mView, R.id.swipe_container, this);
        } else {
            OControls.setGone(mView, R.id.swipe_container);
            OControls.setVisible(mView, R.id.customer_no_items);
            setHasSwipeRefreshView(mView, R.id.customer_no_items, this);
            OControls.setImage(mView, R.id.icon, R.drawable.ic_no_data);
            OControls.setText(mView, R.id.title, _s(R.string.label_no_data_found));
            OControls.setText(mView, R.id.subTitle, "");

            // One sync at most per instance, and only when the table holds no rows at all.
            if (db().isEmptyTable() && !mSyncRequested) {
                mSyncRequested = true;
                onRefresh();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.changeCursor(null);
    }

    @Override
    public void onRefresh() {
        if (inNetwork()) {
            parent().sync().requestSync(AssignmentRequest.AUTHORITY);
            setSwipeRefreshing(true);
        } else {
            hideRefreshingProgress();
            Toast.makeText(getActivity(), _s(R.string.toast_network_required), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fabButton) {
            showRequestDialog();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ODataRow row = OCursorUtils.toDatarow((Cursor) mAdapter.getItem(position));
        IntentUtils.startActivity(getActivity(), WOReqImageList.class, row.getPrimaryBundleData());
    }

    /**
     * The form of a new request. OK stores it only when the form is complete (the form marks the
     * missing required fields otherwise) and keeps the dialog open until then.
     */
    private void showRequestDialog() {
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.wo_request_dialog, null);
        final OForm form = (OForm) content.findViewById(R.id.requestForm);
        form.setEditable(true);
        form.initForm(null);
        mDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.wo_request_new)
                .setView(content)
                .setPositiveButton(R.string.wo_request_save, null)
                .setNegativeButton(R.string.wo_request_cancel, null)
                .create();
        mDialog.show();
        // Set after show() so that the button exists and a refused OK leaves the dialog open.
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saveRequest(form.getValues())) {
                    mDialog.dismiss();
                }
            }
        });
    }

    /**
     * Inserts the request with the reporting user, the report date and the device's coordinates.
     *
     * @return false when the values are incomplete (null) or could not be stored
     */
    private boolean saveRequest(OValues values) {
        if (values == null) {
            return false;
        }
        OUser user = OUser.current(getActivity());
        if (user != null && user.getUserId() > 0) {
            // many2one columns hold local _ids: the user's row, stored when missing
            values.put("user_id", new ResUsers(getActivity(), null)
                    .findOrCreateServerRow(user.getUserId(), user.getName()));
        }
        values.put("report_date", ODateUtils.getDate());
        GPSTracker tracker = new GPSTracker(getActivity());
        if (tracker.canGetLocation()) {
            Location location = tracker.getLocation();
            values.put("latitude", String.valueOf(location.getLatitude()));
            values.put("longitude", String.valueOf(location.getLongitude()));
        }
        int id = db().insert(values);
        if (id <= 0) {
            Toast.makeText(getActivity(), R.string.wo_request_not_saved, Toast.LENGTH_LONG).show();
            return false;
        }
        Toast.makeText(getActivity(), R.string.toast_information_saved, Toast.LENGTH_SHORT).show();
        getLoaderManager().restartLoader(LOADER_ID, null, this);
        return true;
    }
}
