package com.sylaria.addons.sylaria.controllers.asset.dialog;

/**
 * Told the outcome of an asset dialog: the local _id of the row it made, or -1 for none.
 */
public interface DialogListener {
    void onPositiveButtonSelected(int id);
}
