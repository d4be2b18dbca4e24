/*
 * Syncs AssignmentLine records, narrowing the sylaria.assignment_line adapter to lines in the
 * assigned state.
 */
package com.sylaria.addons.sylaria.services;

import android.content.Context;
import android.os.Bundle;

import com.sylaria.addons.sylaria.models.assignment.AssignmentLine;
import com.sylaria.core.service.OSyncAdapter;
import com.sylaria.core.service.OSyncService;
import com.sylaria.core.support.OUser;

import odoo.helper.ODomain;

public class AssignmentLineSyncService extends OSyncService {

    @Override
    public OSyncAdapter getSyncAdapter(OSyncService service, Context context) {
        return new OSyncAdapter(
                context,
                AssignmentLine.class,
                service, true, false);
    }

    @Override
    public void performDataSync(OSyncAdapter adapter, Bundle bundle, OUser user) {
        // Only the sylaria.assignment_line adapter is limited to assigned lines; no follow-up sync
        // is chained from here.
        if(adapter.getModel().getModelName().equals("sylaria.assignment_line")) {
            ODomain domain=new ODomain();
            // A single equality clause, so only records whose state equals assigned match; no data
            // limit is set, unlike the assignment sync's limit of 80.
            domain.add("state","=","assigned");
            adapter.setDomain(domain);
        }
    }
}
