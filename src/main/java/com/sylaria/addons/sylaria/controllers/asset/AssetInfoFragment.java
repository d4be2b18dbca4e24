/*
 * Displays one locally stored asset either as a read-only view layout or as an editable form,
 * switching between the two through the options menu. The arguments carry the row's local "_id"
 * and optionally an assignment id. onViewCreated loads the row and, through setupForm, the
 * matching assignment line; setupForm calls setMode, which swaps the visible layout, rebinds mForm
 * to that layout's form and wires the edit-only widgets. In edit mode, blank coordinates are
 * filled by a background GPS lookup, barcodes come from a zxing scan read back in
 * onActivityResult, and picking a different location opens a history dialog whose choice sets the
 * new location. Saving updates or inserts the row, then reloads it and rebuilds the form in view
 * mode.
 */
package com.sylaria.addons.sylaria.controllers.asset;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sylaria.R;
import com.sylaria.addons.sylaria.controllers.asset.dialog.AddLocationHistoryDialog;
import com.sylaria.addons.sylaria.controllers.asset.dialog.DialogListener;
import com.sylaria.addons.sylaria.controllers.surveys.SurveyActivity;
import com.sylaria.addons.sylaria.models.asset.Asset;
import com.sylaria.addons.sylaria.models.assignment.AssignmentLine;
import com.sylaria.addons.sylaria.models.location.LocationHistory;
import com.sylaria.addons.sylaria.utils.GPSTracker;
import com.sylaria.base.addons.res.ResCompany;
import com.sylaria.base.addons.res.ResUsers;
import com.sylaria.core.orm.ODataRow;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.OValues;
import com.sylaria.core.support.OUser;
import com.sylaria.core.utils.IntentUtils;
import com.sylaria.core.utils.ODateUtils;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import odoo.controls.IOnChangeCallback;
import odoo.controls.OField;
import odoo.controls.OForm;

/**
 * Shows and edits the details of a single asset.
 */
public class AssetInfoFragment extends Fragment implements OField.IOnFieldValueChangeListener, View.OnClickListener {

    /**
     * Key for the edit-mode flag; onViewCreated reads it back from the saved instance state.
     */
    private final String KEY_MODE = "key_edit_mode";

    /* private layout items */
    private Bundle extras;
    private View mView;
    private ODataRow record;
    private Asset asset;
    private OForm mForm;
    private Menu mMenu;

    private TextView name;
    private TextView code_ref;

    private OField barcode;
    private ImageButton btnBarcodeScan;
    private Boolean mEditMode = false;
    private OField location_id;
    /**
     * Location the asset currently holds. The location field callback compares new picks against
     * it, so the history dialog opens only on a real change; it is updated when a history row is
     * chosen.
     */
    private int locationId;
    /**
     * -1 means no assignment. Only values above 0 trigger the assignment line lookup, but the
     * value is always forwarded to the survey.
     */
    private int assignId = -1;
    private OField longitude;
    private OField latitude;
    private AssignmentLine assignmentLine;
    /**
     * Stays null unless an assignment line matched this asset and assignId; its "_id" is then
     * passed on to the survey.
     */
    private ODataRow assignmentLineRecord = null;

    /**
     *
     * @param bundle - {@link ODataRow#getPrimaryBundleData()}
     * @return a new fragment with the given arguments
     */
    public static Fragment create(Bundle bundle) {
        AssetInfoFragment frag = new AssetInfoFragment();
        frag.setArguments(bundle);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is never called, and that is where the menu items are
        // first matched to the current mode.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.asset_detail_info_layout, container, false);
    }

    private GPSTracker tracker;

    /**
     * @see android.support.v4.app.Fragment#onViewCreated(View, Bundle)
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mView = view;

        // The tracker is shared with GPSTrackerTask; when location can't be obtained, the user is
        // prompted with the settings alert instead.
        tracker = new GPSTracker(getContext());
        if (!tracker.canGetLocation()) {
            tracker.showSettingsAlert();
        }

        // A restored edit mode can still be overridden below: a draft row always forces edit mode.
        if (savedInstanceState != null) {
            mEditMode = savedInstanceState.getBoolean(KEY_MODE, false);
        }

        asset = new Asset(getContext(), OUser.current(getContext()));
        assignmentLine = new AssignmentLine(getContext(), null);

        extras = getArguments();
        if (extras != null) {
            // load bundle
            record = OModel.browse(extras.getInt("_id"), asset);
            assignId = extras.getInt("extra_key_assign_id", -1);
            if (record != null) {
                locationId = record.getInt("location_id");

                // Rows flagged isTempData are unsaved drafts and are always opened for editing.
                if (record.getBoolean("isTempData"))
                    mEditMode = true;
            }
        }

        // show details information
        setupForm();
    }

    /**
     * setMode must run before any use of mForm, because it decides which of the two OForm views
     * mForm refers to.
     */
    private void setupForm() {
        if (!record.getBoolean("isTempData")) {
            setMode(mEditMode);
            mForm.setEditable(mEditMode);
            mForm.initForm(record);

            // The row is browsed again by id to fill the name and code reference header, whose
            // text views are bound only in setMode's view-mode branch.
            ODataRow data = asset.browse(extras.getInt("_id"));
            name.setText(data.getString("name"));
            code_ref.setText(data.getString("code_reference"));

            if (assignId > 0) {
                // Both placeholders take strings, so the local row id and assignId are converted
                // with string concatenation.
                assignmentLineRecord = assignmentLine.browse(null, "id_asset = ? AND assign_id = ?",
                        new String[]{
                                "" + record.getInt("_id"),
                                "" + assignId
                        }
                );
            }

        } else {
            setMode(mEditMode);
            mForm.setEditable(mEditMode);
            // A draft starts from an empty form rather than the stored row.
            mForm.initForm(null);
        }
    }

    /**
     * Edit and survey items show only in view mode, save and cancel only in edit mode. mMenu is
     * null until onCreateOptionsMenu runs, which calls this method again once the menu exists.
     */
    private void setMode(boolean editMode) {
        if (mMenu != null) {
            MenuItem miEdit = mMenu.findItem(R.id.menu_edit);
            MenuItem miSave = mMenu.findItem(R.id.menu_save);
            MenuItem miCancel = mMenu.findItem(R.id.menu_cancel);
            MenuItem miSurvey = mMenu.findItem(R.id.menu_survey);

            if (miEdit != null) {
                miEdit.setVisible(!editMode);
            }
            if (miSave != null) {
                miSave.setVisible(editMode);
            }
            if (miCancel != null) {
                miCancel.setVisible(editMode);
            }
            if (miSurvey != null) {
                miSurvey.setVisible(!editMode);
            }
        }
        if (editMode) {
            btnBarcodeScan = (ImageButton) mView.findViewById(R.id.barcodeScan);
            btnBarcodeScan.setOnClickListener(this);

            mForm = ((OForm) mView.findViewById(R.id.formEdit));
            mView.findViewById(R.id.editingLayout).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.viewingLayout).setVisibility(View.GONE);

            longitude = (OField) mForm.findViewById(R.id.longitude);
            latitude = (OField) mForm.findViewById(R.id.latitude);

            // Coordinates are fetched for a missing row, or when both stored values are empty or
            // contain "false"; if only one is unset, both are kept as they are.
            if (record == null) {
                GPSTrackerTask trackerTask = new GPSTrackerTask() {
                    @Override
                    public void onTaskFinished(Location location) {
                        longitude.setValue(location.getLongitude());
                        latitude.setValue(location.getLatitude());
                    }
                };
                trackerTask.execute();
            } else {
                String lot = record.getString("longitude");
                String lat = record.getString("latitude");

                if ((lot.contains("false") || lot.isEmpty()) && (lat.contains("false") || lat.isEmpty())) {
                    GPSTrackerTask trackerTask = new GPSTrackerTask() {
                        @Override
                        public void onTaskFinished(Location location) {
                            longitude.setValue(location.getLongitude());
                            latitude.setValue(location.getLatitude());
                        }
                    };
                    trackerTask.execute();
                }
            }

            barcode = (OField) mForm.findViewById(R.id.barcode_edit);
            // Tapping the barcode field starts the same zxing scan as the scan button; the result
            // is handled in onActivityResult.
            barcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentIntegrator scanIntegrator = new IntentIntegrator(getActivity());
                    scanIntegrator.initiateScan();
                }
            });

            location_id = (OField) mForm.findViewById(R.id.location_edit);
            location_id.setOnChangeCallbackListener(new IOnChangeCallback() {
                @Override
                public void onValueChange(ODataRow data) {
                    // The callback fires on every selection; reselecting the current location does
                    // nothing.
                    if (locationId != data.getInt("_id")) {
                        if (extras != null) {
                            Bundle bundle = new Bundle();
                            // The dialog gets the asset id plus the old and new location ids, for
                            // example old 4 and new 9.
                            bundle.putInt("_id", extras.getInt("_id"));
                            bundle.putInt("old_location_id", locationId);
                            bundle.putInt("new_location_id", data.getInt("_id"));

                            showLocationHistoryDialog(bundle);
                        }
                    }
                }
            });
        } else {
            // View mode binds the header text views and points mForm at the read-only detail form.
            name = (TextView) mView.findViewById(R.id.name);
            code_ref = (TextView) mView.findViewById(R.id.code_reference);
            mForm = ((OForm) mView.findViewById(R.id.detailWrapperForm));
            mView.findViewById(R.id.editingLayout).setVisibility(View.GONE);
            mView.findViewById(R.id.viewingLayout).setVisibility(View.VISIBLE);
        }

        // The tint is applied to whichever form setMode just selected.
        mForm.setIconTintColor(R.color.primary);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_asset_details, menu);
        mMenu = menu;

        // Now that the menu exists, its items are shown or hidden for the current mode.
        setMode(mEditMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Switching to edit rebinds mForm to the edit form, so it must be made editable and
            // filled with the row again.
            case R.id.menu_edit: {
                mEditMode = true;
                setMode(mEditMode);
                mForm.setEditable(mEditMode);
                mForm.initForm(record);
                result = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.menu_save: {
                save();
                result = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.menu_cancel: {
                // Every row flagged isTempData is deleted, not just this one; the screen then
                // returns to view mode on the stored row.
                asset.delete("isTempData = ?", new String[]{"true"});
                mEditMode = false;
                setMode(mEditMode);
                mForm.setEditable(mEditMode);
                mForm.initForm(record);
                break;
            }
            case R.id.menu_survey: {
                // Editing is saved first so the survey opens on the stored values; request code 35
                // identifies the returning result.
                if (mEditMode) {
                    save();
                }

                loadSurveyActivity(record, 35);
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Start Survey Activity.
     *
     * @param data        Row data to show survey for.
     * @param requestCode code to get result if there.
     */
    private void loadSurveyActivity(ODataRow data, int requestCode) {
        if (data != null) {
            // The row's primary bundle is extended with the assignment id, which may be -1, and
            // the assignment line id when one was found.
            Bundle bundle = data.getPrimaryBundleData();
            bundle.putInt("extra_key_assign_id", assignId);
            if (assignmentLineRecord != null) {
                bundle.putInt("extra_key_assignment_line_id", assignmentLineRecord.getInt("_id"));
            }

            IntentUtils.startActivity(getActivity(), SurveyActivity.class, bundle, requestCode);
        } else {
            // With no row, only a toast is shown and no activity starts.
            Toast.makeText(getContext(), "You must save the data first", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Save the form values to the asset record, inserting a new one if needed.
     */
    public boolean save() {
        boolean result = false;

        try {
            OValues values = mForm.getValues();
            if (values != null) {
                // Only edits stamp the current company and user, both resolved through
                // findOrCreateServerRow, and clear isTempData, so the row stops being a draft and
                // is no longer removed by cancel.
                if (mEditMode) {
                    OUser user = OUser.current(getContext());
                    values.put("company_id", new ResCompany(getContext(), null).findOrCreateServerRow(user.getCompanyId(), null));
                    values.put("user_id", new ResUsers(getContext(), null).findOrCreateServerRow(user.getUserId(), user.getName()));
                    values.put("isTempData", false);
                }

                if (record != null) {
                    asset.update(record.getInt("_id"), values);
                    // Any successful save still ends in view mode, because the reload step below
                    // sets the flag to false.
                    mEditMode = !mEditMode;
                    result = true;

                    Toast.makeText(getContext(), R.string.toast_information_saved, Toast.LENGTH_LONG)
                            .show();
                } else {
                    // New rows get the same timestamp for creation and last write.
                    String currentDate = ODateUtils.getDate();
                    values.put("create_date", currentDate);
                    values.put("write_date", currentDate);

                    int id = asset.insert(values);
                    // An id of -1 is treated as a failed insert: result stays false, no toast is
                    // shown and the form is left as it is.
                    if (id != -1) {
                        // extras is replaced so the reload below, and later setupForm calls,
                        // browse the new row by its id.
                        extras = new Bundle();
                        extras.putInt("_id", id);
                        result = true;

                        Toast.makeText(getContext(), R.string.toast_information_saved, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception leaves result false, so the form is not rebuilt.
            e.printStackTrace();
        }

        if (result) {
            mEditMode = false;
            // The row is reloaded from storage and setupForm redraws it in view mode.
            record = asset.browse(extras.getInt("_id"));
            setupForm();
        }

        return result;
    }

    @Override
    public void onFieldValueChange(OField field, Object newValue) {

    }

    /**
     * Handle the result of a barcode scan and put the scanned content
     * into the barcode field.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results carrying zxing's request code are handled; the trimmed scan text
        // goes into the barcode field bound in edit mode.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == IntentIntegrator.REQUEST_CODE) {
                IntentResult scanningResult = IntentIntegrator
                        .parseActivityResult(requestCode, resultCode, data);

                if (scanningResult != null) {
                    String scanContent = scanningResult.getContents().trim();
                    barcode.setValue(scanContent);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the scan button registers this listener, and it does so in setMode's edit branch.
        int id = v.getId();
        // CLICKS ON the barcode scan
        if (id == btnBarcodeScan.getId()) {
            // scan the barcode using the zXing opensource
            IntentIntegrator scanIntegrator = new IntentIntegrator(getActivity());
            scanIntegrator.initiateScan();
        }

    }

    private void showLocationHistoryDialog(Bundle bundle) {
        AddLocationHistoryDialog dialog = new AddLocationHistoryDialog(getActivity(), bundle);
        dialog.show();

        // A selection of -1 is ignored. Otherwise the chosen LocationHistory row's
        // location_destination becomes both the tracked locationId and the field value, so picking
        // that location again does not reopen the dialog.
        dialog.setDialogListener(new DialogListener() {
            @Override
            public void onPositiveButtonSelected(int selectedId) {
                if (selectedId != -1) {
                    LocationHistory loc = new LocationHistory(getContext(), null);
                    ODataRow data = loc.browse(selectedId);

                    locationId = data.getInt("location_destination");
                    location_id.setValue(data.getInt("location_destination"));
                }
            }
        });
    }

    /**
     * Lets the anonymous tasks in setMode receive the fix once the lookup finishes.
     */
    interface LocationTaskListener {
        void onTaskFinished(Location location);
    }

    /**
     * doInBackground runs off the main thread, while onPostExecute, and through it onTaskFinished,
     * runs on the main thread where the coordinate fields can be updated.
     */
    abstract class GPSTrackerTask extends AsyncTask<Void, Void, Location> implements LocationTaskListener {

        @Override
        protected Location doInBackground(Void... voids) {
            Location location;

            try {
                if (tracker.canGetLocation()) {
                    location = tracker.getLocation();
                    return location;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // When the tracker can't supply a location or throws, a Location at latitude 0 and
            // longitude 0 is returned, so both fields are then set to 0.
            location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(0);
            location.setLongitude(0);
            return location;
        }

        @Override
        protected void onPostExecute(Location location) {
            onTaskFinished(location);
        }
    }

}
