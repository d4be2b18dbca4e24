package com.sylaria;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sylaria.config.Addons;
import com.sylaria.core.account.LoginActivity;
import com.sylaria.core.support.OUser;
import com.sylaria.core.support.addons.OAddon;
import com.sylaria.core.support.drawer.ODrawerItem;
import com.sylaria.core.support.sync.SyncUtils;
import com.sylaria.core.utils.sys.IOnActivityResultListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher. Without an account it opens the login screen and closes. Otherwise it shows a
 * drawer built from config.Addons (each addon fragment's drawerMenus) and opens the default
 * addon's first entry.
 */
public class OdooActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private final List<ODrawerItem> mDrawerItems = new ArrayList<>();
    private IOnActivityResultListener mOnActivityResultListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (OUser.current(this) == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.odoo_activity);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.drawer_list);
        for (OAddon addon : new Addons().getAddons())
            mDrawerItems.addAll(addon.getDrawerItems(this));
        mDrawerList.setAdapter(new DrawerAdapter(this, mDrawerItems));
        mDrawerList.setOnItemClickListener(this);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open,
                R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        if (savedInstanceState == null && !mDrawerItems.isEmpty())
            openItem(mDrawerItems.get(0));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null)
            mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openItem(mDrawerItems.get(position));
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Opens a new instance of the item's fragment class (the item's own instance when it cannot
     * be made) with the item's extra as arguments, under a plain title bar.
     */
    private void openItem(ODrawerItem item) {
        Fragment fragment = item.getInstance();
        try {
            fragment = fragment.getClass().newInstance();
        } catch (Exception ignored) {
        }
        setHasActionBarSpinner(false);
        setTitle(item.getTitle());
        loadFragment(fragment, false, item.getExtra());
    }

    /**
     * Shows the fragment in the content area, with the extra (if any) as its arguments.
     */
    public void loadFragment(Fragment fragment, Boolean addToBackStack, Bundle extra) {
        if (extra != null)
            fragment.setArguments(extra);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, fragment.getClass().getName());
        if (addToBackStack != null && addToBackStack)
            transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Turns the action bar's list navigation (the grouping spinner) on, or back to the plain
     * title.
     */
    public void setHasActionBarSpinner(boolean hasSpinner) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null)
            return;
        actionBar.setNavigationMode(hasSpinner ? ActionBar.NAVIGATION_MODE_LIST
                : ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(!hasSpinner);
    }

    public SyncUtils sync() {
        return SyncUtils.get(this);
    }

    /**
     * The listener receives every result delivered to this activity (e.g. the barcode scan).
     */
    public void setOnActivityResultListener(IOnActivityResultListener listener) {
        mOnActivityResultListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mOnActivityResultListener != null)
            mOnActivityResultListener.onOdooActivityResult(requestCode, resultCode, data);
    }

    /**
     * Drawer rows: icon, title and counter (shown when above zero).
     */
    private static class DrawerAdapter extends ArrayAdapter<ODrawerItem> {

        DrawerAdapter(Context context, List<ODrawerItem> items) {
            super(context, R.layout.drawer_item_layout, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView : LayoutInflater.from(getContext())
                    .inflate(R.layout.drawer_item_layout, parent, false);
            ODrawerItem item = getItem(position);
            ((ImageView) view.findViewById(R.id.drawer_icon)).setImageResource(item.getIcon());
            ((TextView) view.findViewById(R.id.drawer_title)).setText(item.getTitle());
            TextView counter = (TextView) view.findViewById(R.id.drawer_counter);
            counter.setText(String.valueOf(item.getCounter()));
            counter.setVisibility(item.getCounter() > 0 ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}
