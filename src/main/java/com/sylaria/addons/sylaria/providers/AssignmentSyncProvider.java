/*
 * Gives the inherited model provider the Assignment model's authority string, which is the only
 * behaviour it overrides.
 */
package com.sylaria.addons.sylaria.providers;

import com.sylaria.addons.sylaria.models.assignment.Assignment;
import com.sylaria.core.orm.provider.BaseModelProvider;

public class AssignmentSyncProvider extends BaseModelProvider {
    @Override
    public String authority() {
        return Assignment.AUTHORITY;
    }
}
