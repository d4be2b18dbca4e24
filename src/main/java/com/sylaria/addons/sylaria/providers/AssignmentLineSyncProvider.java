/*
 * Gives the inherited model provider the AssignmentLine model's authority string, which is the
 * only behaviour it overrides.
 */
package com.sylaria.addons.sylaria.providers;

import com.sylaria.addons.sylaria.models.assignment.AssignmentLine;
import com.sylaria.core.orm.provider.BaseModelProvider;

public class AssignmentLineSyncProvider extends BaseModelProvider {
    @Override
    public String authority() {
        return AssignmentLine.AUTHORITY;
    }
}
