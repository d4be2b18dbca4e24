/*
 * Syncs AttributeValue records with no filter and, when the sylaria.attribute_value run finishes,
 * starts the LocationHistory sync. AssetSyncService also chains to an AttributeValue adapter, but
 * builds it with its own service, so this listener is registered only when this class's
 * performDataSync sees the adapter.
 */
package com.sylaria.addons.sylaria.services;

import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.sylaria.addons.sylaria.models.asset.AttributeValue;
import com.sylaria.addons.sylaria.models.location.LocationHistory;
import com.sylaria.core.service.ISyncFinishListener;
import com.sylaria.core.service.OSyncAdapter;
import com.sylaria.core.service.OSyncService;
import com.sylaria.core.support.OUser;

public class AttributeValueSyncAdapter extends OSyncService implements ISyncFinishListener {
    /**
     * Set by getSyncAdapter and read by performNextSync, so it stays null if the chain fires
     * before getSyncAdapter.
     */
    private Context mContext;

    @Override
    public OSyncAdapter getSyncAdapter(OSyncService service, Context context) {
        mContext=context;
        return new OSyncAdapter(
                context,
                AttributeValue.class,
                service, true, false);
    }

    @Override
    public void performDataSync(OSyncAdapter adapter, Bundle bundle, OUser user) {
        // Registering the listener only for sylaria.attribute_value keeps other adapters from
        // continuing the chain.
        if(adapter.getModel().getModelName().equals("sylaria.attribute_value")) {
            adapter.onSyncFinish(this);
        }
    }

    @Override
    public OSyncAdapter performNextSync(OUser user, SyncResult syncResult) {
        return new OSyncAdapter(mContext, LocationHistory.class,this,true,false);
    }
}
