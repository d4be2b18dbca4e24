package com.sylaria.addons.sylaria.controllers.asset.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sylaria.R;
import com.sylaria.addons.sylaria.models.asset.Asset;
import com.sylaria.addons.sylaria.models.location.LocationHistory;
import com.sylaria.addons.sylaria.utils.GPSTracker;
import com.sylaria.base.addons.res.ResUsers;
import com.sylaria.core.orm.ODataRow;
import com.sylaria.core.orm.OValues;
import com.sylaria.core.support.OUser;

/**
 * Confirms moving an asset to another location. The bundle holds the asset's "_id" and the local
 * Location ids "old_location_id" and "new_location_id". OK records the move as a LocationHistory
 * row (state "process", the current user, the asset's old and the device's coordinates, the note)
 * and passes its _id to the listener; Cancel passes -1.
 */
public class AddLocationHistoryDialog {

    private final Context mContext;
    private final Bundle mExtra;
    private final LocationHistory mLocationHistory;
    private DialogListener mListener;

    public AddLocationHistoryDialog(Context context, Bundle extra) {
        mContext = context;
        mExtra = extra;
        mLocationHistory = new LocationHistory(context, null);
    }

    /**
     * May be set after show(): it is only read when a button is pressed.
     */
    public void setDialogListener(DialogListener listener) {
        mListener = listener;
    }

    public void show() {
        com.sylaria.addons.sylaria.models.location.Location location =
                new com.sylaria.addons.sylaria.models.location.Location(mContext, null);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_location_history, null);
        ((TextView) view.findViewById(R.id.location_from)).setText(
                nameOf(location, mExtra.getInt("old_location_id")));
        ((TextView) view.findViewById(R.id.location_to)).setText(
                nameOf(location, mExtra.getInt("new_location_id")));
        final EditText note = (EditText) view.findViewById(R.id.location_note);

        new AlertDialog.Builder(mContext)
                .setTitle(R.string.details_title_location_history)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyListener(recordMove(note.getText().toString().trim()));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyListener(-1);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        notifyListener(-1);
                    }
                })
                .show();
    }

    private static String nameOf(com.sylaria.addons.sylaria.models.location.Location model, int id) {
        String name = id > 0 ? model.getName(id) : "false";
        return name == null || name.equals("false") ? "-" : name;
    }

    private void notifyListener(int id) {
        if (mListener != null)
            mListener.onPositiveButtonSelected(id);
    }

    /**
     * Inserts the LocationHistory row and returns its local _id (-1 on failure).
     */
    private int recordMove(String note) {
        int assetId = mExtra.getInt("_id");
        int oldLocation = mExtra.getInt("old_location_id");
        OValues values = new OValues();
        values.put("asset_id", assetId);
        if (oldLocation > 0)
            values.put("location_source", oldLocation);
        values.put("location_destination", mExtra.getInt("new_location_id"));
        values.put("state", "process");
        int userId = currentUserId();
        if (userId > 0)
            values.put("user_id", userId);

        ODataRow asset = new Asset(mContext, null).browse(assetId);
        if (asset != null) {
            values.put("source_latitude", asset.getString("latitude"));
            values.put("source_longitude", asset.getString("longitude"));
        }
        Location here = new GPSTracker(mContext).getLocation();
        values.put("dest_latitude", String.valueOf(here.getLatitude()));
        values.put("dest_longitude", String.valueOf(here.getLongitude()));
        if (!note.isEmpty())
            values.put("description", note);
        return mLocationHistory.insert(values);
    }

    /**
     * The local _id of the current user's ResUsers row (stored when missing), or 0 without a user.
     */
    private int currentUserId() {
        OUser user = OUser.current(mContext);
        if (user == null)
            return 0;
        return new ResUsers(mContext, null).findOrCreateServerRow(user.getUserId(), user.getName());
    }
}
