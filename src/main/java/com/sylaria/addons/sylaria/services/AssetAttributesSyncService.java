/*
 * Builds the sync adapter for the AssetAttributes model and adds nothing to its run.
 */
package com.sylaria.addons.sylaria.services;

import android.content.Context;
import android.os.Bundle;

import com.sylaria.addons.sylaria.models.asset.AssetAttributes;
import com.sylaria.core.service.OSyncAdapter;
import com.sylaria.core.service.OSyncService;
import com.sylaria.core.support.OUser;

public class AssetAttributesSyncService extends OSyncService {
    private Context mContext;
    @Override
    public OSyncAdapter getSyncAdapter(OSyncService service, Context context) {
        mContext=context;
        return new OSyncAdapter(
                context,
                AssetAttributes.class,
                service, true, false);
    }

    /**
     * Empty, so the AssetAttributes sync runs with no domain filter, no data limit and no finish
     * listener chaining another model.
     */
    @Override
    public void performDataSync(OSyncAdapter adapter, Bundle bundle, OUser user) {
    }
}
