/*
 * Lets a fragment receive the request code, result code and data of an activity result it asked
 * for.
 */
package com.sylaria.core.utils.sys;

import android.content.Intent;

/**
 * Receives the activity results that OdooActivity forwards to the fragment that registered it.
 */
public interface IOnActivityResultListener {
    void onOdooActivityResult(int requestCode, int resultCode, Intent data);
}
