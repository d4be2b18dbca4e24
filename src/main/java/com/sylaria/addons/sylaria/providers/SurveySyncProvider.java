/*
 * Gives the inherited model provider the Survey model's authority string, which is the only
 * behaviour it overrides.
 */
package com.sylaria.addons.sylaria.providers;

import com.sylaria.addons.sylaria.models.survey.Survey;
import com.sylaria.core.orm.provider.BaseModelProvider;

public class SurveySyncProvider extends BaseModelProvider {
    @Override
    public String authority() {
        return Survey.AUTHORITY;
    }
}
