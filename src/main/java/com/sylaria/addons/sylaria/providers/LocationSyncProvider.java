/*
 * Gives the inherited model provider the Location model's authority string, which is the only
 * behaviour it overrides.
 */
package com.sylaria.addons.sylaria.providers;

import com.sylaria.addons.sylaria.models.location.Location;
import com.sylaria.core.orm.provider.BaseModelProvider;

public class LocationSyncProvider extends BaseModelProvider {
    @Override
    public String authority() {
        return Location.AUTHORITY;
    }
}
