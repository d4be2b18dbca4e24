/*
 * Gives the inherited model provider the Asset model's authority string, which is the only
 * behaviour it overrides.
 */
package com.sylaria.addons.sylaria.providers;

import com.sylaria.addons.sylaria.models.asset.Asset;
import com.sylaria.core.orm.provider.BaseModelProvider;

public class AssetsSyncProvider extends BaseModelProvider {
    @Override
    public String authority() {
        return Asset.AUTHORITY;
    }
}
