/*
 * Builds the sync adapter for the survey Question model and adds nothing to its run.
 */
package com.sylaria.addons.sylaria.services;

import android.content.Context;
import android.os.Bundle;

import com.sylaria.addons.sylaria.models.survey.Question;
import com.sylaria.core.service.OSyncAdapter;
import com.sylaria.core.service.OSyncService;
import com.sylaria.core.support.OUser;

public class QuestionSyncService extends OSyncService {
    private Context mContext;

    @Override
    public OSyncAdapter getSyncAdapter(OSyncService service, Context context) {
        mContext=context;
        return new OSyncAdapter(
                context,
                Question.class,
                service, true, false);
    }

    /**
     * Empty, so the Question sync runs with no domain filter, no data limit and no finish listener
     * chaining another model.
     */
    @Override
    public void performDataSync(OSyncAdapter adapter, Bundle bundle, OUser user) {
    }
}
