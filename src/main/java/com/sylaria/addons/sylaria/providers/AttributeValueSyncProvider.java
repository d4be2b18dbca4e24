/*
 * Gives the inherited model provider the AttributeValue model's authority string, which is the
 * only behaviour it overrides.
 */
package com.sylaria.addons.sylaria.providers;

import com.sylaria.addons.sylaria.models.asset.AttributeValue;
import com.sylaria.core.orm.provider.BaseModelProvider;

public class AttributeValueSyncProvider extends BaseModelProvider {
    @Override
    public String authority() {
        return AttributeValue.AUTHORITY;
    }
}
