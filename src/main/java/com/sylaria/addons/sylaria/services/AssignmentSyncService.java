/*
 * Syncs Assignment records in the assigned state, passing a data limit of 80 to the
 * sylaria.assignment adapter; it chains no follow-up sync.
 */
package com.sylaria.addons.sylaria.services;

import android.content.Context;
import android.os.Bundle;

import com.sylaria.addons.sylaria.models.assignment.Assignment;
import com.sylaria.core.service.OSyncAdapter;
import com.sylaria.core.service.OSyncService;
import com.sylaria.core.support.OUser;

import odoo.helper.ODomain;

public class AssignmentSyncService extends OSyncService {
    private Context mContext;

    @Override
    public OSyncAdapter getSyncAdapter(OSyncService service, Context context) {
        mContext=context;
        return new OSyncAdapter(
                context,
                Assignment.class,
                service, true, false);
    }

    @Override
    public void performDataSync(OSyncAdapter adapter, Bundle bundle, OUser user) {
        // The assigned-state filter and the limit of 80 apply only to the sylaria.assignment
        // adapter.
        if(adapter.getModel().getModelName().equals("sylaria.assignment")) {
            ODomain domain=new ODomain();
            // Same assigned-state clause as the assignment line sync, so assignments and their
            // lines are filtered on one state value.
            domain.add("state","=","assigned");
            adapter.setDomain(domain);
            adapter.syncDataLimit(80);
        }
    }
}
