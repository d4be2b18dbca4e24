/*
 * Gives the inherited model provider the AssignmentRequest model's authority string, which is the
 * only behaviour it overrides.
 */
package com.sylaria.addons.sylaria.providers;

import com.sylaria.addons.sylaria.models.assignment.AssignmentRequest;
import com.sylaria.core.orm.provider.BaseModelProvider;

public class AssignmentRequestProvider extends BaseModelProvider {
    @Override
    public String authority() {
        return AssignmentRequest.AUTHORITY;
    }
}
