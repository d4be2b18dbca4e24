/*
 * Gives the inherited model provider the survey Page model's authority string, which is the only
 * behaviour it overrides.
 */
package com.sylaria.addons.sylaria.providers;

import com.sylaria.addons.sylaria.models.survey.Page;
import com.sylaria.core.orm.provider.BaseModelProvider;

public class PageSyncProvider extends BaseModelProvider {
    @Override
    public String authority() {
        return Page.AUTHORITY;
    }
}
