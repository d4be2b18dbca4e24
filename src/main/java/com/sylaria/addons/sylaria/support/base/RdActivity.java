package com.sylaria.addons.sylaria.support.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.sylaria.addons.sylaria.support.base.utils.RdFragmentUtils;
import com.sylaria.core.support.sync.SyncUtils;

/**
 * Base of the app's activities other than OdooActivity: shows getContentView(), then
 * initFragment() loads the screen's fragment into the layout's fragment_container.
 */
public abstract class RdActivity extends AppCompatActivity {

    public abstract int getContentView();

    public abstract void initFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        initFragment();
    }

    /**
     * Shows the fragment (extra as its arguments, may be null) in R.id.fragment_container.
     */
    public void loadFragment(Fragment fragment, Boolean addToBackStack, Bundle extra) {
        RdFragmentUtils.get(this, null).startFragment(fragment, addToBackStack, extra);
    }

    public SyncUtils sync() {
        return SyncUtils.get(this);
    }
}
