/*
 * Builds the sync adapter for the AssignmentRequest model and adds nothing to its run.
 */
package com.sylaria.addons.sylaria.services;

import android.content.Context;
import android.os.Bundle;

import com.sylaria.addons.sylaria.models.assignment.AssignmentRequest;
import com.sylaria.core.service.OSyncAdapter;
import com.sylaria.core.service.OSyncService;
import com.sylaria.core.support.OUser;

public class AssignmentRequestService extends OSyncService {

    @Override
    public OSyncAdapter getSyncAdapter(OSyncService service, Context context) {
        return new OSyncAdapter(
                context,
                AssignmentRequest.class,
                service, true, false);
    }

    /**
     * Empty, so the AssignmentRequest sync runs with no domain filter, no data limit and no finish
     * listener chaining another model.
     */
    @Override
    public void performDataSync(OSyncAdapter adapter, Bundle bundle, OUser user) {
    }
}
