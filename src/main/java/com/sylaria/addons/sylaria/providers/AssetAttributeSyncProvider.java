/*
 * Gives the inherited model provider the AssetAttributes model's authority string, which is the
 * only behaviour it overrides.
 */
package com.sylaria.addons.sylaria.providers;

import com.sylaria.addons.sylaria.models.asset.AssetAttributes;
import com.sylaria.core.orm.provider.BaseModelProvider;

public class AssetAttributeSyncProvider extends BaseModelProvider {
    @Override
    public String authority() {
        return AssetAttributes.AUTHORITY;
    }
}
