/*
 * Shows one asset in three swipeable tabs, Details, Images and Attributes, each a fragment given
 * the same asset extras. When the activity starts without extras, it first inserts a placeholder
 * asset flagged isTempData with equal create and write dates. It then builds the extras from that
 * row, so every tab has an _id to work with. Activity results are passed on to every page
 * fragment, and pressing back removes every asset row still flagged as temporary.
 */
package com.sylaria.addons.sylaria.controllers.asset;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.sylaria.R;
import com.sylaria.addons.sylaria.models.asset.Asset;
import com.sylaria.core.orm.ODataRow;
import com.sylaria.core.orm.OValues;
import com.sylaria.core.utils.ODateUtils;

import java.util.ArrayList;
import java.util.List;

public class AssetDetails2 extends AppCompatActivity {
    public static final String TAG = AssetDetails2.class.getSimpleName();

    private Toolbar toolbar;
    private TabLayout pagerTabs;
    private ViewPager pager;
    private DetailPagerAdapter pagerAdapter;
    private AssetInfoFragment infoFragment;
    private AssetImageListFragment imageListFragment;
    private AssetAttributesFragment assetAttributesFragment;
    private Bundle extras;
    private Asset asset;


    /**
     * Local id of the placeholder asset inserted when no extras were passed; left unset otherwise.
     */
    private int tempAssetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.asset_detail_wrapper_layout);
        asset = new Asset(this,null);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        pagerTabs = (TabLayout) findViewById(R.id.pager_tabs);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.primary));
            pagerTabs.setBackgroundColor(getResources().getColor(R.color.primary));
        }

        toolbar.setTitle("Asset Details");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Intent extras decide between showing an existing asset and creating a placeholder one.
        extras = getIntent().getExtras();

        if (extras == null) {
            String date = ODateUtils.getDate();
            OValues values = new OValues();
            values.put("isTempData", true);
            values.put("create_date",date);
            values.put("write_date",date);	    // Add creation and write date
            // The id returned by insert is browsed right away, so the extras carry the stored
            // row's fields, including _id.
            tempAssetId = asset.insert(values);
            ODataRow assetRow = asset.browse(tempAssetId);
            extras = assetRow.getPrimaryBundleData();
        }

        pager = (ViewPager) findViewById(R.id.pager);
        infoFragment = new AssetInfoFragment();
        // All three fragments receive the same extras bundle as their arguments.
        infoFragment.setArguments(extras);
        imageListFragment = new AssetImageListFragment();
        imageListFragment.setArguments(extras);
        assetAttributesFragment = new AssetAttributesFragment();
        assetAttributesFragment.setArguments(extras);
        setupViewPager(pager);
        pagerTabs.setupWithViewPager(pager);
    }

    private void setupViewPager(ViewPager viewPager) {
        // Tab order follows the addFragment calls: position 0 is Details, 1 is Images and 2 is
        // Attributes.
        pagerAdapter = new DetailPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(infoFragment, "Details");
        pagerAdapter.addFragment(imageListFragment, "Images");
        pagerAdapter.addFragment(assetAttributesFragment, "Attributes");
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Results are forwarded to every page fragment that the fragment manager holds (after a
     * recreation, the restored ones), and each one filters on its own request code; for example,
     * the image tab handles OFileManager.REQUEST_CAMERA.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment f : getSupportFragmentManager().getFragments()){
            f.onActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling and deletes every asset whose isTempData is "true",
        // not only the placeholder made by this screen.
        asset.delete("isTempData = ?", new String[]{"true"});
    }

    /**
     * Keeps fragments and titles in two parallel lists that addFragment grows together, so one
     * position indexes both in getItem and getPageTitle.
     */
    class DetailPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public DetailPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        /**
         * Returns the internal list itself, so any change a caller makes also changes what the
         * pager holds.
         */
        public List<Fragment> getFragments(){
            return this.mFragmentList;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }


}
