package com.sylaria.addons.sylaria.controllers.asset.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.sylaria.R;
import com.sylaria.addons.sylaria.models.asset.AssetAttributes;
import com.sylaria.addons.sylaria.models.asset.AttributeValue;
import com.sylaria.core.orm.ODataRow;
import com.sylaria.core.orm.OValues;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds an attribute value to the asset whose local "_id" is in the extras: pick an attribute (the
 * AssetAttributes rows), type a value and a description. OK inserts the AttributeValue and passes
 * its _id to the listener; Cancel adds nothing. Each show() lists the attributes afresh.
 */
public class AddAttributeDialog {

    private final Context mContext;
    private final Bundle mExtras;
    private DialogListener mListener;

    public AddAttributeDialog(Context context, Bundle extras) {
        mContext = context;
        mExtras = extras;
    }

    /**
     * May be set after show(): it is only read when OK is pressed.
     */
    public void setDialogListener(DialogListener listener) {
        mListener = listener;
    }

    public void show() {
        final List<ODataRow> attributes = new AssetAttributes(mContext, null)
                .select(null, null, null, "name");
        List<String> names = new ArrayList<>();
        for (ODataRow row : attributes)
            names.add(row.getString("name"));

        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_add_attribute, null);
        final Spinner attribute = (Spinner) view.findViewById(R.id.attribute_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext,
                android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        attribute.setAdapter(adapter);
        final EditText value = (EditText) view.findViewById(R.id.attribute_value);
        final EditText description = (EditText) view.findViewById(R.id.attribute_description);

        new AlertDialog.Builder(mContext)
                .setTitle(R.string.details_title_add_attribute)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int position = attribute.getSelectedItemPosition();
                        if (position < 0 || position >= attributes.size()) {
                            Toast.makeText(mContext, R.string.details_toast_no_attributes,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        int id = insert(attributes.get(position), value.getText().toString().trim(),
                                description.getText().toString().trim());
                        if (id > 0 && mListener != null)
                            mListener.onPositiveButtonSelected(id);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private int insert(ODataRow attribute, String value, String description) {
        OValues values = new OValues();
        values.put("id_attribute", attribute.getInt("_id"));
        values.put("asset_id", mExtras.getInt("_id"));
        values.put("value", value.isEmpty() ? false : value);
        values.put("description", description.isEmpty() ? false : description);
        return new AttributeValue(mContext, null).insert(values);
    }
}
