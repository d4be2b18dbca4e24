/*
 * Shows one asset from the local Asset model, picked by the "_id" intent extra, and lets the user
 * edit it; with no extras the screen opens in create mode. onCreate loads the row, and
 * setupActionBar then calls setMode, which switches between a read-only form and an edit form. In
 * edit mode it also starts a background GPS lookup for the coordinates and wires up barcode
 * scanning and location changes. The menu, save and onBackPressed all change mEditMode and then
 * rebuild the form. The asset's image attachments fill two sliders, and an embedded
 * AttributesFragment lists attribute values filtered by the same "_id".
 */
package com.sylaria.addons.sylaria.controllers.asset;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sylaria.App;
import com.sylaria.R;
import com.sylaria.addons.sylaria.controllers.asset.dialog.AddAttributeDialog;
import com.sylaria.addons.sylaria.controllers.asset.dialog.AddLocationHistoryDialog;
import com.sylaria.addons.sylaria.controllers.asset.dialog.DialogListener;
import com.sylaria.addons.sylaria.controllers.surveys.SurveyActivity;
import com.sylaria.addons.sylaria.models.asset.Asset;
import com.sylaria.addons.sylaria.models.asset.AssetAttributes;
import com.sylaria.addons.sylaria.models.asset.AttributeValue;
import com.sylaria.addons.sylaria.models.assignment.AssignmentLine;
import com.sylaria.addons.sylaria.models.location.LocationHistory;
import com.sylaria.addons.sylaria.models.survey.Label;
import com.sylaria.addons.sylaria.models.survey.Question;
import com.sylaria.addons.sylaria.models.survey.Survey;
import com.sylaria.addons.sylaria.support.base.RdBaseFragment;
import com.sylaria.addons.sylaria.support.base.utils.RdFragmentUtils;
import com.sylaria.addons.sylaria.support.listview.NestedListView;
import com.sylaria.addons.sylaria.utils.GPSTracker;
import com.sylaria.addons.sylaria.utils.file.DownloadListener;
import com.sylaria.addons.sylaria.utils.file.DownloadManager;
import com.sylaria.base.addons.ir.IrAttachment;
import com.sylaria.base.addons.ir.feature.OFileManager;
import com.sylaria.base.addons.res.ResCompany;
import com.sylaria.base.addons.res.ResUsers;
import com.sylaria.core.orm.ODataRow;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.OValues;
import com.sylaria.core.support.OUser;
import com.sylaria.core.support.addons.fragment.ISyncStatusObserverListener;
import com.sylaria.core.support.list.OCursorListAdapter;
import com.sylaria.core.support.sync.SyncUtils;
import com.sylaria.core.utils.BitmapUtils;
import com.sylaria.core.utils.IntentUtils;
import com.sylaria.core.utils.OActionBarUtils;
import com.sylaria.core.utils.OControls;
import com.sylaria.core.utils.ODateUtils;
import com.sylaria.core.utils.OStringColorUtil;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.odoo.widgets.parallax.ParallaxScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import odoo.controls.IOnChangeCallback;
import odoo.controls.OField;
import odoo.controls.OForm;
import odoo.controls.fab.FloatingActionButton;

/**
 * onClick handles the capture-image and barcode-scan buttons; the activity registers itself as the
 * click listener for both in onCreate and setMode.
 */
public class AssetDetails extends AppCompatActivity implements View.OnClickListener, OField.IOnFieldValueChangeListener {
    public static final String TAG = AssetDetails.class.getSimpleName();
    /**
     * Request code passed to loadImageListActivity and checked in onActivityResult, so the sliders
     * are rebuilt when the image list returns.
     */
    public static final int START_IMAGE_CAPTURE = 73;
    /**
     * Key read from the saved-state bundle in onCreate so a recreated activity comes back in the
     * same mode.
     */
    private final String KEY_MODE = "key_edit_mode";
    private Menu mMenu;
    private ActionBar actionBar;
    private Asset asset;
    private Bundle extras;
    /**
     * record is the asset row on screen and is null while a new asset is being created.
     * assignmentLineRecord is looked up in setupActionBar only when assignId is positive.
     */
    private ODataRow record, assignmentLineRecord = null;
    private TextView name, code_ref = null;
    /**
     * True while the edit form is shown; the menu, save() and onBackPressed flip it and then
     * rebuild the form.
     */
    private Boolean mEditMode = false;
    private OForm mForm;
    private IrAttachment irAttachment;
    private TextView mTitleView;
    private ParallaxScrollView parallaxScrollView;
    private ImageView captureImage;
    private OFileManager fileManager;
    private ImageButton btnBarcodeScan;
    /**
     * imageSlider belongs to the read-only layout and imageSliderEdit to the edit layout; every
     * slide is added to both so either mode shows the same images.
     */
    private SliderLayout imageSlider, imageSliderEdit;
    private List<ODataRow> imageRows;
    private AttributesFragment fragment;
    private FrameLayout attrContainer;
    private ProgressDialog surveyProgress;
    private App mApp;
    private AssignmentLine assignmentLine;
    /**
     * -1 means the screen was not opened from an assignment; otherwise it comes from
     * "extra_key_assign_id" and is passed on to SurveyActivity.
     */
    private int assignId = -1;
    /**
     * Shared by the location check in onCreate and by every GPSTrackerTask started from setMode.
     */
    private GPSTracker tracker;

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        setContentView(R.layout.asset_detail);
        OActionBarUtils.setActionBar(this, false);
        mApp = (App) getApplicationContext();
        tracker = new GPSTracker(this);
        // Blocking, non-cancelable dialog that DownloadSurvey shows while surveys sync.
        surveyProgress = new ProgressDialog(this);
        surveyProgress.setMessage("Syncronizing Surveys");
        surveyProgress.setIndeterminate(true);
        surveyProgress.setCancelable(false);
        surveyProgress.setCanceledOnTouchOutside(false);
        // Prompts for the location settings before the form is built, so the GPS lookup in setMode
        // has a chance to succeed.
        if(!tracker.canGetLocation()) {
            tracker.showSettingsAlert();
        }

        fileManager = new OFileManager(this);
        assignmentLine = new AssignmentLine(this, null);
        actionBar = getSupportActionBar();
        actionBar.setTitle("Asset Details");
        // Restores the edit flag when the activity is recreated with saved state.
        if (args != null) {
            mEditMode = args.getBoolean(KEY_MODE);
        }
        parallaxScrollView = (ParallaxScrollView) findViewById(R.id.parallaxScrollView);
        parallaxScrollView.setActionBar(actionBar);
        mTitleView = (TextView) findViewById(android.R.id.title);
        name = (TextView) findViewById(R.id.name);
        code_ref = (TextView) findViewById(R.id.code_reference);
        asset = new Asset(this, OUser.current(this));
        irAttachment = new IrAttachment(this, OUser.current(this));
        extras = getIntent().getExtras();
        // When extras exist, the row is loaded and its location_id is cached in locationId as the
        // baseline that the location field's change callback compares against.
        if (extras != null) {
            record = OModel.browse(extras.getInt("_id"), asset);
            assignId = extras.getInt("extra_key_assign_id", -1);
            if (record != null) {
                locationId = record.getInt("location_id");
            }
        }
        // Without extras there is no row to show, so the screen is forced into edit mode as a new
        // record; otherwise the header texts come from a second browse of the same "_id".
        if (extras == null) {
            mEditMode = true;
        } else {
            ODataRow asset_record = asset.browse(extras.getInt("_id"));
            name.setText(asset_record.getString("name"));
            code_ref.setText(asset_record.getString("code_reference"));
        }
        imageSlider = (SliderLayout) findViewById(R.id.slider);
        imageSliderEdit = (SliderLayout) findViewById(R.id.sliderEdit);
        // Exceptions from building the form are only printed, so a failure here leaves the screen
        // partly set up instead of closing the activity.
        try {
            setupActionBar();
        } catch (Exception e) {
            e.printStackTrace();
        }

        imageSlider.setPresetTransformer(SliderLayout.Transformer.Accordion);
        imageSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        imageSlider.setCustomAnimation(new DescriptionAnimation());
        imageSlider.setDuration(4000);
        btnBarcodeScan = (ImageButton) findViewById(R.id.barcodeScan);
        btnBarcodeScan.setOnClickListener(this);
        // Only an existing asset can have attachments to show in the sliders.
        if (record != null) {
            List<ODataRow> images = record.getM2MRecord("attachments").browseEach();
            setupImage(images);
        }
        // The attributes list is filtered by the asset "_id" that the fragment reads from its
        // arguments.
        initFragment();
    }

    /**
     * addState and extra are passed straight through to RdFragmentUtils.startFragment.
     */
    public void loadFragment(Fragment fragment, Boolean addState, Bundle extra) {
        RdFragmentUtils util = RdFragmentUtils.get(this, null);
        util.startFragment(fragment, addState, extra);
    }

    /**
     * A new fragment is created on each call and kept in the field; the activity extras go along
     * as its extra bundle.
     */
    public void initFragment() {
        fragment = new AttributesFragment();
        loadFragment(fragment, false, extras);
    }

    /**
     * The two branches are independent: the barcode result is used only with RESULT_OK, while the
     * image branch runs for any result code, so the sliders are refreshed even when the image list
     * returns cancelled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            if (requestCode == IntentIntegrator.REQUEST_CODE) {
                IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (scanningResult != null) {
                    String barcodeVal = scanningResult.getContents().trim();
                    // barcode is the edit-form field assigned in setMode; the trimmed scan text
                    // becomes its value.
                    barcode.setValue(barcodeVal);
                }
            }
        }
        if (requestCode == START_IMAGE_CAPTURE) {
            // Reloads the asset from the "_id" extra when no row is held yet, so its current
            // attachments can be read.
            if (record == null) {
                record = asset.browse(extras.getInt("_id"));
            }
            List<ODataRow> images = record.getM2MRecord("attachments").browseEach();
            updateImageSlider(images);
            try {
                // Touching write_date marks the asset as changed after images were added; the log
                // reports whether update returned true, and any exception is ignored.
                OValues values = new OValues();
                values.put("write_date", OModel.getNow());
                boolean is_saved = asset.update(extras.getInt("_id"), values);
                Log.i(TAG, "Image added: " + (is_saved ? "True" : "False"));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Edit-form fields assigned in setMode; locationId is the location currently accepted for the
     * asset.
     */
    private OField barcode, location_id;
    private int locationId;
    private OField longitude, latitude;

    /**
     * Rebuilds the form for the current mode. setMode has to run first because it chooses which
     * OForm mForm refers to; setEditable and initForm then act on that form. initForm receives
     * null for a new asset and the row otherwise.
     */
    private void setupActionBar() {
        if (extras == null) {
            setMode(mEditMode);
            mForm.setEditable(mEditMode);
            mForm.initForm(null);
        } else {
            setMode(mEditMode);
            mForm.setEditable(mEditMode);
            mForm.initForm(record);
            mTitleView.setText((record.getString("name") != null) ? record.getString("name") : "Asset Details");
            if(assignId > 0){
                // Finds the assignment line for this asset and assignment, matching id_asset to
                // the row "_id" and assign_id to assignId, both passed as strings.
                assignmentLineRecord = assignmentLine.browse(null, "id_asset = ? AND assign_id = ?", new String[]{""+record.getInt("_id"), ""+assignId});
            }
        }
    }

    @Override
    protected void onStop() {
        // Stops the read-only slider from cycling while the activity is not visible.
        imageSlider.stopAutoCycle();
        super.onStop();
    }

    private void setMode(Boolean edit_mode) {
        // On the first call, from onCreate, the menu does not exist yet; onCreateOptionsMenu calls
        // setMode again once mMenu is set so the item visibility matches the mode.
        if (mMenu != null) {
            mMenu.findItem(R.id.menu_edit).setVisible(!edit_mode);
            mMenu.findItem(R.id.menu_save).setVisible(edit_mode);
            mMenu.findItem(R.id.menu_cancel).setVisible(edit_mode);
        }
        // The header colour comes from the asset name through OStringColorUtil; a new asset
        // without a row uses dark grey.
        int color = Color.DKGRAY;
        if (record != null) {
            color = OStringColorUtil.getStringColor(this, record.getString("name"));
        }
        if (edit_mode) {
            // With extras the title reads as editing an existing asset; without extras it reads as
            // creating a new one.
            if (extras != null) {
                actionBar.setTitle(R.string.label_edit);
            } else
                actionBar.setTitle(R.string.label_new);
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
            mForm = (OForm) findViewById(R.id.formEdit);
            captureImage = (ImageView) findViewById(R.id.captureImage);
            captureImage.setOnClickListener(this);
            findViewById(R.id.parallaxScrollView).setVisibility(View.GONE);
            findViewById(R.id.customerScrollViewEdit).setVisibility(View.VISIBLE);

            /*Set current Geo location*/
            longitude = (OField) mForm.findViewById(R.id.longitude);
            latitude = (OField) mForm.findViewById(R.id.latitude);

            // A new asset always gets its coordinates from GPS. An existing one gets them only
            // when both stored strings are empty or contain "false". For example, longitude
            // "false" with latitude "12.5" starts no lookup.
            if (record == null) {
                GPSTrackerTask trackerTask = new GPSTrackerTask() {
                    @Override
                    public void onTaskFinished(Location result) {
                        // Runs from onPostExecute on the UI thread. When no fix is available the
                        // task delivers 0,0, and that is what ends up in the fields.
                        longitude.setValue(result.getLongitude());
                        latitude.setValue(result.getLatitude());
                    }
                };
                trackerTask.execute();
            } else {
                String lot = record.getString("longitude");
                String lat = record.getString("latitude");
                if ((lot.contains("false") || lot.isEmpty()) && (lat.contains("false") || lat.isEmpty())) {
                    GPSTrackerTask trackerTask = new GPSTrackerTask() {
                        @Override
                        public void onTaskFinished(Location result) {
                            // All your processing when the location fetching is done goes here
                            longitude.setValue(result.getLongitude());
                            latitude.setValue(result.getLatitude());
                        }
                    };
                    trackerTask.execute();
                }
            }

            // Tapping the barcode field starts the ZXing scanner; the result comes back to
            // onActivityResult under IntentIntegrator.REQUEST_CODE.
            barcode = (OField) mForm.findViewById(R.id.barcode_edit);
            barcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    IntentIntegrator scanIntegrator = new IntentIntegrator(AssetDetails.this);
                    scanIntegrator.initiateScan();
                }
            });
            location_id = (OField) mForm.findViewById(R.id.location_edit);
            location_id.setOnChangeCallbackListener(new IOnChangeCallback() {
                @Override
                public void onValueChange(ODataRow selected_item) {
                    // Only a real change on a saved asset opens the history dialog. With
                    // locationId 4, picking 7 opens it with old 4 and new 7; picking 4 again, or
                    // changing the location of an unsaved asset, does nothing here.
                    if(locationId != selected_item.getInt("_id")){
                        if (extras != null) {
                            Bundle loc_extra = new Bundle();
                            loc_extra.putInt("_id", extras.getInt("_id"));
                            loc_extra.putInt("old_location_id", locationId);
                            loc_extra.putInt("new_location_id", selected_item.getInt("_id"));
                            showLocationHistoryDialog(loc_extra);
                        }
                    }
                }
            });

        } else {
            // Read-only mode shows the shaded action bar, the customerForm layout and the parallax
            // scroll view.
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_shade));
            mForm = (OForm) findViewById(R.id.customerForm);
            findViewById(R.id.customerScrollViewEdit).setVisibility(View.GONE);
            findViewById(R.id.parallaxScrollView).setVisibility(View.VISIBLE);
        }
        // Runs after mForm has been chosen, because setColor tints that form's icons.
        setColor(color);
    }

    private void showLocationHistoryDialog(Bundle extra) {
        // The listener is attached after show(); it is called with the saved history id, or -1.
        AddLocationHistoryDialog dialog = new AddLocationHistoryDialog(this, extra);
        dialog.show();
        dialog.setDialogListener(new DialogListener() {
            @Override
            public void onPositiveButtonSelected(int id) {
                if (id != -1) {
                    LocationHistory locationHistory = new LocationHistory(AssetDetails.this, null);
                    ODataRow l_row = locationHistory.browse(id);
                    // locationId is updated before the field so that, if setting the value fires
                    // the change callback again, the ids match and no second dialog opens.
                    locationId = l_row.getInt("location_destination");
                    location_id.setValue(l_row.getInt("location_destination"));
                }
            }
        });
    }

    /**
     * Applies the header colour to the parallax views, the edit scroll view and the form icons.
     */
    private void setColor(int color) {
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.parallax_view);
        frameLayout.setBackgroundColor(color);
        parallaxScrollView.setParallaxOverLayColor(color);
        parallaxScrollView.setBackgroundColor(color);
        mForm.setIconTintColor(color);
        findViewById(R.id.parallax_view).setBackgroundColor(color);
        findViewById(R.id.parallax_view_edit).setBackgroundColor(color);
        findViewById(R.id.customerScrollViewEdit).setBackgroundColor(color);

        // captureImage is assigned only once edit mode has been set up, so before that the
        // circular button background is skipped.
        if (captureImage != null) {
            GradientDrawable shape = (GradientDrawable) getResources().getDrawable(R.drawable.circle_mask_primary);
            shape.setColor(color);

            captureImage.setBackgroundDrawable(shape);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_asset_details, menu);
        // Keeps the menu so setMode can toggle the edit, save and cancel items; calling setMode
        // right away syncs them with the current mode.
        mMenu = menu;
        setMode(mEditMode);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = true;
        switch (item.getItemId()) {
            case R.id.menu_edit:
                // Edit toggles the mode and refills the form from record; save, like edit, falls
                // through to the super call after the switch.
                mEditMode = !(mEditMode);
                setMode(mEditMode);
                mForm.setEditable(mEditMode);
                mForm.initForm(record);
                break;

            case R.id.menu_save:
                save();
                break;
            case R.id.menu_cancel:
                finish();
                return status;

            // In edit mode the form is saved before the survey starts. The survey then opens for
            // record as it stands, and a failed save leaves it unchanged; 35 is only the request
            // code passed along.
            case R.id.menu_survey:
                if (mEditMode) {
                    save();
                }
                loadSurveyActivity(record, 35);
                return status;
            default:
                break;
        }
        status = super.onOptionsItemSelected(item);
        return status;
    }

    /**
     * Returns true only when the row was written. Exceptions are printed and give false; when
     * getValues returns null nothing is written.
     */
    private boolean save() {
        boolean saveStatus = false;

        try {
            OValues values = mForm.getValues();
            if (values != null) {
                // In edit mode the current user's company and user are resolved through
                // findOrCreateServerRow and stored with the values.
                if (mEditMode) {
                    OUser user = OUser.current(this);
                    values.put("company_id", new ResCompany(this, null).findOrCreateServerRow(user.getCompanyId(), null));
                    values.put("user_id", new ResUsers(this, null).findOrCreateServerRow(user.getUserId(), user.getName()));
                }
                if (record != null) {
                    asset.update(record.getInt("_id"), values);
                    mEditMode = !mEditMode;
                    saveStatus = true;
                    Toast.makeText(this, R.string.toast_information_saved, Toast.LENGTH_LONG).show();
                } else {
                    // New rows get the same timestamp for create_date and write_date; insert
                    // returns -1 on failure, which leaves saveStatus false.
                    String date = ODateUtils.getDate();
                    values.put("create_date", date);
                    values.put("write_date", date);
                    int row_id = asset.insert(values);
                    if (row_id != -1) {
                        // Replacing extras with the new "_id" lets setupActionBar and later browse
                        // calls treat the asset as existing from now on.
                        extras = new Bundle();
                        extras.putInt("_id", row_id);
                        saveStatus = true;
                        Toast.makeText(this, R.string.toast_information_saved, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After a successful save, the row is reloaded and the screen is rebuilt in read-only
        // mode.
        if (saveStatus) {
            mEditMode = false;
            record = asset.browse(extras.getInt("_id"));
            setupActionBar();
        }
        return saveStatus;
    }

    @Override
    public void onFieldValueChange(OField field, Object value) {

    }

    /**
     * The bundle carries the row's primary data plus assignId, which is -1 when there is none, and
     * the assignment line "_id" when one was found. Without a row only a toast is shown.
     */
    private void loadSurveyActivity(ODataRow row, int requestCode) {
        if (row != null) {
            Bundle b = row.getPrimaryBundleData();
            b.putInt("extra_key_assign_id", assignId);
            if(assignmentLineRecord != null){
                b.putInt("extra_key_assignment_line_id", assignmentLineRecord.getInt("_id"));
            }
            IntentUtils.startActivity(this, SurveyActivity.class, b, requestCode);
        } else {
            Toast.makeText(this, "You must save the data first", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts ImageList with the given request code, so its return reaches onActivityResult.
     */
    private void loadImageListActivity(ODataRow row, int requestCode) {
        if (row != null) {
            Bundle b = row.getPrimaryBundleData();
            IntentUtils.startActivity(this, ImageList.class, b, requestCode);
        } else {
            Toast.makeText(this, "You must save the data first", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same as loadImageListActivity, but opens Attributes.
     */
    private void loadAttributeActivity(ODataRow row, int requestCode) {
        if (row != null) {
            Bundle b = row.getPrimaryBundleData();
            IntentUtils.startActivity(this, Attributes.class, b, requestCode);
        } else {
            Toast.makeText(this, "You must save the data first", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Saves first so that a new asset has an "_id" before images are attached. The image
            // list opens only after a successful save.
            case R.id.captureImage:
                if (save()) {
                    if (extras != null) {
                        ODataRow row = asset.browse(extras.getInt("_id"));
                        loadImageListActivity(row, START_IMAGE_CAPTURE);
                    }
                }
                break;
            case R.id.barcodeScan:
                IntentIntegrator scanIntegrator = new IntentIntegrator(this);
                scanIntegrator.initiateScan();
                break;
        }
    }

    /**
     * Clears both sliders, then handles each attachment whose file_type or mimetype contains
     * "image". An image whose file_uri contains "false" has no local file, so it is downloaded and
     * added by downloadFinished when ready. Any image that already has a local file makes
     * updateImageSlider rebuild the sliders from the whole list.
     */
    private void setupImage(List<ODataRow> rows) {
        imageSlider.removeAllSliders();
        imageSliderEdit.removeAllSliders();
        for (ODataRow attach_row : rows) {
            if (attach_row.getString("file_type").contains("image") || attach_row.getString("mimetype").contains("image")) {
                if (attach_row.getString("file_uri").contains("false")) {
                    DownloadManager downloadManager = new DownloadManager(this, attach_row.getInt("_id"));
                    downloadManager.execute(attach_row);
                    downloadManager.setDownloadListener(new DownloadListener() {
                        @Override
                        public void onDownloadFinished(ODataRow result) {
                            downloadFinished(result);
                        }
                    });
                } else {
                    updateImageSlider(rows);
                }
            }
        }
    }

    /**
     * Called once per finished download and adds a single slide, unlike updateImageSlider, which
     * rebuilds everything.
     */
    private void downloadFinished(ODataRow row) {

        if (row != null) {
            String file_url = row.getString("file_uri");
            // file_type is used when it mentions "image"; otherwise mimetype decides.
            String file_type = (row.getString("file_type").contains("image")) ? row.getString("file_type") : row.getString("mimetype");
            if (file_type.contains("image")) {
                // The URI is turned into a file path, and the slide is added only if that file
                // exists on disk.
                File file = new File(BitmapUtils.getRealPathFromURI(file_url, getContentResolver()));
                if (file.exists()) {
                    TextSliderView imageSubView = new TextSliderView(this);
                    imageSubView.image(file);
                    imageSlider.addSlider(imageSubView);
                    imageSliderEdit.addSlider(imageSubView);

                    // The first downloaded image becomes the asset's thumbnail when thumb_img is
                    // still "false"; later downloads see it set once record is reloaded.
                    if (record.getString("thumb_img").equals("false")) {
                        ContentValues values = new ContentValues();
                        values.put("thumb_img", file_url);
                        asset.rawUpdate(asset.getTableName(), values, extras.getInt("_id"));
                    }
                }
            }
        }
    }

    /**
     * Clears both sliders and adds a slide for every image row whose file exists locally.
     */
    private void updateImageSlider(List<ODataRow> rows) {
        imageSlider.removeAllSliders();
        imageSliderEdit.removeAllSliders();
        for (ODataRow row : rows) {
            String file_url = row.getString("file_uri");
            String file_type = (row.getString("file_type").contains("image")) ? row.getString("file_type") : row.getString("mimetype");
            if (file_type.contains("image")) {
                File file = new File(BitmapUtils.getRealPathFromURI(file_url, getContentResolver()));
                if (file.exists()) {
                    TextSliderView imageSubView = new TextSliderView(this);
                    imageSubView.image(file);
                    imageSlider.addSlider(imageSubView);
                    imageSliderEdit.addSlider(imageSubView);
                }
            }
        }
        // With at least one row and no thumbnail set, the last row's file_uri is saved as
        // thumb_img; with three rows that is rows.get(2). If that URI is "false", "false" is
        // written back and the thumbnail stays unset. The record is reloaded first so the check
        // sees the stored value.
        if (rows.size() > 0) {
            if (extras != null) {
                record = asset.browse(extras.getInt("_id"));
                if (record.getString("thumb_img").equals("false")) {
                    String file_uri = (!rows.get(rows.size() - 1).getString("file_uri").equals("false")) ? rows.get(rows.size() - 1).getString("file_uri") : "false";
                    ContentValues values = new ContentValues();
                    values.put("thumb_img", file_uri);
                    asset.rawUpdate(asset.getTableName(), values, "_id = ?", new String[]{"" + extras.getInt("_id")});
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back in edit mode returns to read-only mode without saving, and setupActionBar refills
        // the form from record. Back in read-only mode closes the screen.
        if (mEditMode) {
            mEditMode = false;
            setupActionBar();
        } else {
            finish();
        }
    }

    /**
     * First step of a chain: surveys, then labels, then questions. Each step starts the next from
     * its onPostExecute, so the syncs run one after another and never overlap.
     */
    class DownloadSurvey extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            surveyProgress.show();
        }

        @Override
        protected Void doInBackground(Void... args) {
            OModel.quickSyncRecords(null, new Survey(AssetDetails.this, OUser.current(AssetDetails.this)));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            DownloadSurveyLabel downloadLabel = new DownloadSurveyLabel();
            downloadLabel.execute();

        }

    }


    class DownloadSurveyLabel extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... args) {
            // Label is synced against its own Label.AUTHORITY, passed explicitly.
            OModel.quickSyncRecords(null, new Label(AssetDetails.this, null), Label.AUTHORITY);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            DownloadQuestions downloadQuestion = new DownloadQuestions();
            downloadQuestion.execute();
        }
    }

    /**
     * Last step of the survey sync chain; it starts no further task.
     */
    class DownloadQuestions extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void result) {
        }

        @Override
        protected Void doInBackground(Void... args) {
            OModel.quickSyncRecords(null, new Question(AssetDetails.this, OUser.current(AssetDetails.this)));
            return null;
        }
    }


    /**
     * Returns the SyncUtils instance for this activity's context.
     */
    protected SyncUtils sync() {
        return SyncUtils.get(this);
    }

    /**
     * Lists the AttributeValue rows of the asset whose "_id" arrives in the fragment arguments. A
     * sync status change restarts the cursor loader, and refresh requests a sync when the network
     * is available.
     */
    public static class AttributesFragment extends RdBaseFragment implements ISyncStatusObserverListener,
            OCursorListAdapter.OnViewBindListener,
            LoaderManager.LoaderCallbacks<Cursor>,
            SwipeRefreshLayout.OnRefreshListener,
            View.OnClickListener {

        private NestedListView listView;
        private OCursorListAdapter mAdapter;
        private View mView;
        private Bundle extras;

        private FloatingActionButton fabBtn;

        private AddAttributeDialog dialog;

        private AssetAttributes assetAttributes;
        /**
         * Identifies the attribute loader in both initLoader and restartLoader.
         */
        private final int ATTRIBUTE_LIST_LOADER_ID = 3;

        /**
         * Makes sure the automatic sync for an empty table is requested at most once per fragment
         * instance.
         */
        private boolean syncRequested = false;

        public AttributesFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }


        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            setHasOptionsMenu(false);
            // Registers this fragment for sync status changes of the db() model, which then reach
            // onStatusChange.
            setHasSyncStatusObserver(TAG, this, db());
            return inflater.inflate(R.layout.attribute_layout, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            super.onCreate(savedInstanceState);
            extras = getArguments();
            mView = view;
            listView = (NestedListView) mView.findViewById(R.id.listview);
            mAdapter = new OCursorListAdapter(getActivity(), null, R.layout.attribute_row_item);
            mAdapter.setOnViewBindListener(this);


            // The adapter is attached here only if it already has a cursor; otherwise
            // onLoadFinished attaches it.
            if (mAdapter.getCursor() != null) {
                listView.setAdapter(mAdapter);
            }

            assetAttributes = new AssetAttributes(getActivity(), null);
            fabBtn = (FloatingActionButton) mView.findViewById(R.id.fabButton);
            fabBtn.setDrawable(getResources().getDrawable(R.drawable.ic_action_refresh));
            fabBtn.setOnClickListener(this);
            if (extras != null) {
                // The add-attribute dialog is built only when an asset is known.
                dialog = new AddAttributeDialog(getActivity(), extras);
            }
            // Auto sync is enabled for the AssetAttributes authority, while onRefresh requests a
            // sync for the AttributeValue authority.
            SyncUtils.get(getActivity()).setAutoSync(AssetAttributes.AUTHORITY, true);
            getLoaderManager().initLoader(ATTRIBUTE_LIST_LOADER_ID, null, this);
        }

        /**
         * Sums the measured height of every row and adds the dividers between them. With 3 rows of
         * 40 px and a 2 px divider the list becomes 120 + 2 × 2 = 124 px tall. A row view is
         * reused as the convert view for the next row.
         */
        private void setListViewHeightBasedOnChildren(ListView listView) {
            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter == null)
                return;
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
            int totalHeight = 0;
            View view = null;

            for (int i = 0; i < listAdapter.getCount(); i++) {
                view = listAdapter.getView(i, view, listView);
                if (i == 0) {
                    view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += view.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
        }

        @Override
        public Class<AttributeValue> database() {
            return AttributeValue.class;
        }

        @Override
        public void onStatusChange(Boolean refreshing) {
            getLoaderManager().restartLoader(ATTRIBUTE_LIST_LOADER_ID, null, this);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
            StringBuilder whereClause = new StringBuilder();
            List<String> whereArgs = new ArrayList<>();
            if (extras != null) {
                whereClause.append("asset_id = ?");
                whereArgs.add("" + extras.getInt("_id"));
            }
            String where;
            String[] args = null;
            if (!whereClause.toString().isEmpty()) {
                where = whereClause.toString();
            } else where = null;
            if (whereArgs.size() > 0) {
                args = whereArgs.toArray(new String[whereArgs.size()]);
            }
            return new CursorLoader(getActivity(), db().uri(), null, where, args, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
            // After a 500 ms delay, either the list or the "no data" view is shown;
            // swipe-to-refresh is attached to whichever is visible.
            mAdapter.changeCursor(cursor);
            if (cursor.getCount() > 0) {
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

                // An empty result over an empty table starts a single sync; an empty result for an
                // asset whose table does have rows does not.
                if (db().isEmptyTable() && !syncRequested) {
                    syncRequested = true;
                    onRefresh();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> cursorLoader) {
            // Drops the adapter's cursor when the loader is reset.
            mAdapter.changeCursor(null);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.fabButton:
                    // The refresh button only syncs when the fragment knows its asset.
                    if (extras != null) {
                        onRefresh();
                    }
                    break;
            }
        }

        @Override
        public void onRefresh() {
            // A sync is requested only with a network connection; otherwise the refresh spinner is
            // hidden and a toast explains why.
            if (inNetwork()) {
                SyncUtils.get(getActivity()).requestSync(AttributeValue.AUTHORITY);
                setSwipeRefreshing(true);
            } else {
                hideRefreshingProgress();
                Toast.makeText(getActivity(), _s(R.string.toast_network_required), Toast.LENGTH_LONG)
                        .show();
            }
        }

        @Override
        public void onViewBind(View view, Cursor cursor, ODataRow row) {
            String atName = "";
            // The model returns the string "false" for unset columns, so those show as empty text
            // rather than the word.
            if (!row.getString("name").equals("false")) {
                atName = row.getString("name");
            }

            OControls.setText(view, R.id.name, atName);
            OControls.setText(view, R.id.value, !row.getString("value").equals("false") ? row.getString("value") : "");
            OControls.setText(view, R.id.description, !row.getString("description").equals("false") ? row.getString("description") : "");
        }
    }

    /**
     * Gets a location off the UI thread. If canGetLocation is false or the tracker throws, a
     * GPS-provider location at 0,0 is returned instead.
     */
    abstract class GPSTrackerTask extends AsyncTask<Void, Void, Location> implements LocationTaskListener {
        @Override
        protected Location doInBackground(Void... params) {
            Location location;
            try {
                if (tracker.canGetLocation()) {
                    location = tracker.getLocation();
                    return location;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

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

    /**
     * Callback that each anonymous GPSTrackerTask in setMode implements to receive the location.
     */
    interface LocationTaskListener {
        void onTaskFinished(Location result);
    }

}
