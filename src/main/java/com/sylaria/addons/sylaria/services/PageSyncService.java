/*
 * Builds the sync adapter for the survey Page model and adds nothing to its run.
 */
package com.sylaria.addons.sylaria.services;

import android.content.Context;
import android.os.Bundle;

import com.sylaria.addons.sylaria.models.survey.Page;
import com.sylaria.core.service.OSyncAdapter;
import com.sylaria.core.service.OSyncService;
import com.sylaria.core.support.OUser;

public class PageSyncService extends OSyncService {
    @Override
    public OSyncAdapter getSyncAdapter(OSyncService service, Context context) {
        return new OSyncAdapter(
                context,
                Page.class,
                service, true, false);
    }

    /**
     * Empty, so the Page sync runs with no domain filter, no data limit and no finish listener
     * chaining another model.
     */
    @Override
    public void performDataSync(OSyncAdapter adapter, Bundle bundle, OUser user) {
    }
}
