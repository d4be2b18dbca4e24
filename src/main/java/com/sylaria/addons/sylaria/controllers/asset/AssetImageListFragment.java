/*
 * Shows the images linked to one asset through its many-to-many attachments column and adds new
 * ones from the camera. The asset is found by the _id in the fragment arguments; its linked rows
 * seed the list, and the adapter is built from the asset row. A camera result comes back through
 * onActivityResult and is stored as a new attachment with base64 data. That attachment is then
 * linked to the asset, and the list is refreshed from a fresh read. The options menu starts an
 * upload task for the asset row.
 */
package com.sylaria.addons.sylaria.controllers.asset;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.sylaria.R;
import com.sylaria.addons.sylaria.models.asset.Asset;
import com.sylaria.addons.sylaria.support.base.workers.UploadAttachmentTaskBase;
import com.sylaria.addons.sylaria.support.listview.ImageListAdapter;
import com.sylaria.addons.sylaria.support.listview.ItemDeletedListener;
import com.sylaria.base.addons.ir.IrAttachment;
import com.sylaria.base.addons.ir.feature.OFileManager;
import com.sylaria.core.orm.ODataRow;
import com.sylaria.core.orm.OM2MRecord;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.OValues;
import com.sylaria.core.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

import odoo.controls.fab.FloatingActionButton;

public class AssetImageListFragment extends Fragment {
    public static final String TAG = AssetImageListFragment.class.getSimpleName();
    private IrAttachment irAttachment;
    private OFileManager fileManager;
    /**
     * Attachment rows and their local ids; after each successful link, both are replaced by values
     * reread from the asset's relation.
     */
    private List<ODataRow> attachments = new ArrayList<>();
    private List<Integer> attachmentIds = new ArrayList<>();
    private ListView listView;
    private ImageListAdapter adapter;
    private FloatingActionButton fabButton;
    private Bundle extra;

    public static Fragment create(Bundle extras) {
        AssetImageListFragment fragment = new AssetImageListFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_list_layout_2, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(view, savedInstanceState);
    }

    private void init(View v, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        extra = getArguments();
        irAttachment = new IrAttachment(getContext(), null);
        fileManager = new OFileManager(getActivity());
        fabButton = (FloatingActionButton) v.findViewById(R.id.fabButton);

        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabClick();
            }
        });

        listView = (ListView) v.findViewById(R.id.listView);

        // init reads _id from the arguments, and the asset row fetched with it seeds the list.
        ODataRow row = getModel().browse(extra.getInt("_id"));
        prepareData(row);
    }

    private void prepareData(ODataRow row) {
        // Each linked attachment row is collected and its _id recorded in the parallel id list.
        attachments.addAll(row.getM2MRecord("attachments").browseEach());
        for (ODataRow rowAttachment : attachments) {
            attachmentIds.add(rowAttachment.getInt("_id"));
        }

        // The adapter is built from the asset row, not from the collected list; a deletion only
        // triggers a redraw.
        adapter = new ImageListAdapter(getContext(), row);
        listView.setAdapter(adapter);
        adapter.setItemDeletedListener(new ItemDeletedListener() {
            @Override
            public void onItemDeleted(int position) {
                adapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Only RESULT_OK with request code REQUEST_CAMERA is handled. Other results forwarded by the
     * host activity are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == OFileManager.REQUEST_CAMERA) {
                // handleResult yields values holding file_type and file_uri, or null, in which
                // case nothing is stored.
                OValues activityResponse = fileManager.handleResult(requestCode, resultCode, data);
                if (activityResponse != null) {
                    // A file_type such as "image/jpeg" contains "image", so the file is encoded as
                    // an image.
                    boolean isImage = activityResponse.getString("file_type").contains("image");
                    String base64 = BitmapUtils.uriToBase64(Uri.parse(activityResponse.getString("file_uri")),
                            getContext().getContentResolver(), isImage);
                    activityResponse.put("datas", base64);
                    // The base64 content goes in datas, and res_model records the asset model's
                    // name.
                    activityResponse.put("res_model", getModel().getModelName());
                    int newLocalId = irAttachment.insert(activityResponse);
                    // A return of -1 is treated as a failed insert. On success, the attachment's
                    // id field is set to the local id and saved, then it is linked.
                    if (newLocalId != -1) {
                        activityResponse.put("id", newLocalId);
                        irAttachment.update(newLocalId, activityResponse);
                        addAttachment(newLocalId);
                    } else {
                        Toast.makeText(getContext(), "Create image fail", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_image_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_sync_attachment) {
            if (extra != null) {
                ODataRow row = getModel().browse(extra.getInt("_id"));
                if (row != null) {
                    // The task gets a fresh Asset model and runs on the asset row; if the row is
                    // missing, no upload starts.
                    UploadAttachmentTask uploadTask = new UploadAttachmentTask(getContext(), getModel());
                    uploadTask.execute(row);
                }
            } else {
                Toast.makeText(getContext(),"You need to save newly created asset",Toast.LENGTH_SHORT).show();
            }
        }

        // The parent's result is returned for every item, including the sync item.
        return super.onOptionsItemSelected(item);
    }

    private void fabClick() {
        if (extra != null) {
            // The capture result comes back through the host activity's forwarding to
            // onActivityResult, with REQUEST_CAMERA as the request code.
            fileManager.requestForFile(OFileManager.RequestType.CAPTURE_IMAGE);
        } else {
            Toast.makeText(getContext(),"You need to save newly created asset",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Links an attachment id to the current asset and returns true only when insertM2MRecords
     * reports success. In that case the ids and rows are reread from a new browse and the
     * adapter's contents are replaced.
     */
    private boolean addAttachment(int newAttachmentId) {
        boolean result = false;
        OM2MRecord attachmentRecords = new OM2MRecord(getModel(), getModel().getColumn("attachments"), extra.getInt("_id"));
        if (attachmentRecords.insertM2MRecords(newAttachmentId)) {
            attachmentIds.clear();
            attachmentIds = getModel().browse(extra.getInt("_id")).getM2MRecord("attachments").getRelIds();

            attachments.clear();
            attachments = getModel().browse(extra.getInt("_id")).getM2MRecord("attachments").browseEach();

            adapter.replaceAll(attachments);
            result = true;
        }
        return result;

    }


    /**
     * Each call builds a new Asset model object, so callers never share one instance.
     */
    public OModel getModel() {
        return new Asset(getContext(), null);
    }

    /**
     * Adds nothing to UploadAttachmentTaskBase and only passes on the context and the asset model.
     */
    private class UploadAttachmentTask extends UploadAttachmentTaskBase {

        public UploadAttachmentTask(Context context, OModel model) {
            super(context, model);
        }
    }
}
