/*
 * Syncs Asset records restricted to the active state, then starts the AttributeValue sync when the
 * Asset run finishes. getSyncAdapter stores the context that performNextSync later needs to build
 * the follow-up adapter, so it must run before the chain fires.
 */
package com.sylaria.addons.sylaria.services;

import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.sylaria.addons.sylaria.models.asset.Asset;
import com.sylaria.addons.sylaria.models.asset.AttributeValue;
import com.sylaria.core.service.ISyncFinishListener;
import com.sylaria.core.service.OSyncAdapter;
import com.sylaria.core.service.OSyncService;
import com.sylaria.core.support.OUser;

import odoo.helper.ODomain;

public class AssetSyncService extends OSyncService implements ISyncFinishListener {
    /**
     * Null until getSyncAdapter runs; performNextSync passes it to the AttributeValue adapter.
     */
    private Context mContext;

    @Override
    public OSyncAdapter getSyncAdapter(OSyncService service, Context context) {
        mContext=context;
        return new OSyncAdapter(
                context,
                Asset.class,
                service, true, false);
    }

    @Override
    public void performDataSync(OSyncAdapter adapter, Bundle bundle, OUser user) {
        // Only the sylaria.asset adapter gets the active-state filter and the chain; any other
        // adapter passed here is left as it is.
        if(adapter.getModel().getModelName().equals("sylaria.asset")){
            ODomain domain=new ODomain();
            domain.add("state","=","active");
            adapter.setDomain(domain);
            adapter.onSyncFinish(this);
        }
    }

    @Override
    public OSyncAdapter performNextSync(OUser user, SyncResult syncResult) {
        // Built with this service, so if this adapter comes back through performDataSync it fails
        // the sylaria.asset check and gets no filter or further listener.
        return new OSyncAdapter(mContext,AttributeValue.class,this,true,false);
    }
}
