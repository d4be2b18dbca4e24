/*
 * Syncs Survey records and, once the survey.survey adapter finishes, starts the survey Label sync;
 * the check uses the survey.survey name, not a sylaria one.
 */
package com.sylaria.addons.sylaria.services;

import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.sylaria.addons.sylaria.models.survey.Label;
import com.sylaria.addons.sylaria.models.survey.Survey;
import com.sylaria.core.service.ISyncFinishListener;
import com.sylaria.core.service.OSyncAdapter;
import com.sylaria.core.service.OSyncService;
import com.sylaria.core.support.OUser;

public class SurveySyncService extends OSyncService implements ISyncFinishListener {
    /**
     * Captured in getSyncAdapter and used only by performNextSync to build the Label adapter; null
     * before getSyncAdapter.
     */
    private Context mContext;

    @Override
    public OSyncAdapter getSyncAdapter(OSyncService service, Context context) {
        mContext = context;
        return new OSyncAdapter(
                context,
                Survey.class,
                service,true, false);
    }

    @Override
    public void performDataSync(OSyncAdapter adapter, Bundle bundle, OUser user) {
        // A Label adapter built below with this service fails this check, so it registers no
        // listener here.
        if (adapter.getModel().getModelName().equals("survey.survey")) {
            adapter.onSyncFinish(this);
        }
    }

    @Override
    public OSyncAdapter performNextSync(OUser user, SyncResult syncResult) {
        return new OSyncAdapter(mContext,Label.class,this,true,false);
    }
}
