/*
 * Syncs survey Label records and, once the survey.label adapter finishes, starts the Page sync,
 * the last model this chain of services names. The context stored by getSyncAdapter is what
 * performNextSync passes to the Page adapter.
 */
package com.sylaria.addons.sylaria.services;

import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.sylaria.addons.sylaria.models.survey.Label;
import com.sylaria.addons.sylaria.models.survey.Page;
import com.sylaria.core.service.ISyncFinishListener;
import com.sylaria.core.service.OSyncAdapter;
import com.sylaria.core.service.OSyncService;
import com.sylaria.core.support.OUser;

public class SurveyLabelSyncService extends OSyncService implements ISyncFinishListener {
    private Context mContext;

    @Override
    public OSyncAdapter getSyncAdapter(OSyncService service, Context context) {
        mContext=context;
        return new OSyncAdapter(
                context,
                Label.class,
                service,true, false);
    }

    @Override
    public void performDataSync(OSyncAdapter adapter, Bundle bundle, OUser user) {
        if(adapter.getModel().getModelName().equals("survey.label")) {
            adapter.onSyncFinish(this);
        }
    }

    @Override
    public OSyncAdapter performNextSync(OUser user, SyncResult syncResult) {
        // Built with this service, so a Page adapter reaching performDataSync here fails the
        // survey.label check and ends the chain.
        return new OSyncAdapter(mContext,Page.class,this,true,false);
    }
}
