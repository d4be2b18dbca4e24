/*
 * Gives the inherited model provider the survey Label model's authority string, which is the only
 * behaviour it overrides.
 */
package com.sylaria.addons.sylaria.providers;

import com.sylaria.addons.sylaria.models.survey.Label;
import com.sylaria.core.orm.provider.BaseModelProvider;

public class SurveyLabelSyncProvider extends BaseModelProvider {
    @Override
    public String authority() {
        return Label.AUTHORITY;
    }
}
