package com.sylaria.addons.sylaria.support.base;

import com.sylaria.core.support.addons.fragment.ModelFragment;

/**
 * Base of the fragments shown by the app's own activities (RdActivity, AssetDetails,
 * AssetDetails2): a ModelFragment without the drawer.
 */
public abstract class RdBaseFragment extends ModelFragment {

    protected final String TAG = getClass().getSimpleName();

    /**
     * The hosting activity, when it is an RdActivity.
     */
    public RdActivity parent() {
        return (RdActivity) getActivity();
    }
}
