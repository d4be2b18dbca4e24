package com.sylaria.addons.sylaria.controllers.asset;

import com.sylaria.addons.sylaria.models.asset.Asset;
import com.sylaria.addons.sylaria.support.base.ImageListActivityBase;
import com.sylaria.core.orm.OModel;

/**
 * Image list of an asset (AssetDetails starts it with the asset's "_id").
 */
public class ImageList extends ImageListActivityBase {

    private Asset mModel;

    @Override
    public OModel getModel() {
        if (mModel == null) {
            mModel = new Asset(this, null);
        }
        return mModel;
    }
}
