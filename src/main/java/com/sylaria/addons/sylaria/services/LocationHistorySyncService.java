/*
 * Syncs LocationHistory records with a data limit of 50 and, once the sylaria.location_history run
 * finishes, starts the Survey sync. getSyncAdapter must run first, because the context it stores
 * is what performNextSync hands to the Survey adapter.
 */
package com.sylaria.addons.sylaria.services;

import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.sylaria.addons.sylaria.models.location.LocationHistory;
import com.sylaria.addons.sylaria.models.survey.Survey;
import com.sylaria.core.service.ISyncFinishListener;
import com.sylaria.core.service.OSyncAdapter;
import com.sylaria.core.service.OSyncService;
import com.sylaria.core.support.OUser;

public class LocationHistorySyncService extends OSyncService implements ISyncFinishListener {
    private Context mContext;

    @Override
    public OSyncAdapter getSyncAdapter(OSyncService service, Context context) {
        mContext = context;
        return new OSyncAdapter(
                context,
                LocationHistory.class,
                service,true, false);
    }

    @Override
    public void performDataSync(OSyncAdapter adapter, Bundle bundle, OUser user) {
        if (adapter.getModel().getModelName().equals("sylaria.location_history")) {
            // The limit is set through the value onSyncFinish returns; no domain is set, so no
            // state filter applies here.
            adapter.onSyncFinish(this).syncDataLimit(50);
        }
    }

    @Override
    public OSyncAdapter performNextSync(OUser user, SyncResult syncResult) {
        return new OSyncAdapter(mContext, Survey.class, this, true, false);
    }
}
