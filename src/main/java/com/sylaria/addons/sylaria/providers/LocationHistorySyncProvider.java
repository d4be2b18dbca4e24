/*
 * Gives the inherited model provider the LocationHistory model's authority string, which is the
 * only behaviour it overrides.
 */
package com.sylaria.addons.sylaria.providers;

import com.sylaria.addons.sylaria.models.location.LocationHistory;
import com.sylaria.core.orm.provider.BaseModelProvider;

public class LocationHistorySyncProvider extends BaseModelProvider {
    @Override
    public String authority() {
        return LocationHistory.AUTHORITY;
    }
}
