/*
 * Gives screen tests a shared way to log in, start OdooActivity, drive its list screen and wait
 * until background work has finished. Every action that changes the screen ends with settle, which
 * waits for the loader thread pool and then advances the main looper, so assertions see the
 * updated list. Tests call login first and then launch. closeActivity tears down the activity
 * built by launch after each test.
 */
package com.sylaria;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sylaria.core.support.OUser;
import com.sylaria.core.support.list.OCursorListAdapter;
import com.sylaria.testing.LoginHelper;
import com.sylaria.testing.SyncHost;
import com.sylaria.testing.TestServer;

import org.junit.After;
import org.junit.ClassRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the screen tests: one stand-in server per class, a login through the login
 * screen, syncs run by SyncHost, and OdooActivity built as the launcher would.
 */
public abstract class ScreenTestBase {

    /**
     * A class rule, so the server starts once before the class's tests and stops after them.
     */
    @ClassRule
    public static final TestServer sServer = new TestServer();
    protected OdooActivity mActivity;
    private ActivityController<OdooActivity> mController;

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs in as admin and, if asked, runs an Asset sync (and the syncs it leads to). */
    protected void login(boolean syncAssets) throws Exception {
        LoginHelper.login(sServer.url(), "sylaria", "admin", "admin");
        if (syncAssets)
            SyncHost.sync(context(), com.sylaria.addons.sylaria.models.asset.Asset.AUTHORITY);
    }

    protected OdooActivity launch() {
        // setup runs the activity through create, start and resume in one step.
        mController = Robolectric.buildActivity(OdooActivity.class).setup();
        mActivity = mController.get();
        settle();
        // Empties the queue of started activities, so later assertions see only the intents the
        // test itself causes.
        while (shadowOf(mActivity).getNextStartedActivity() != null)
            ; // drop what the login started
        return mActivity;
    }

    /** Opens Work Orders from the drawer and runs the sync that the screen requests. */
    protected void openWorkOrders() throws Exception {
        // Clicks item position 1 in the drawer list. The settle lets the fragment switch before
        // the sync it requested is run.
        shadowOf((ListView) mActivity.findViewById(R.id.drawer_list)).performItemClick(1);
        settle();
        // Runs the requested sync. The second settle reloads the list with the synced rows.
        SyncHost.runPending(context());
        settle();
    }

    @After
    public void closeActivity() {
        if (mController != null)
            mController.pause().stop().destroy();
        settle();
    }

    /**
     * Lets loaders finish and delayed view updates (500 ms) run: each step waits for the
     * loaders' background queries (and gives image loads a moment) before idling the main looper.
     */
    protected void settle() {
        try {
            // Loaders run on the support library's ModernAsyncTask pool, which is reached by
            // reflection. Any failure here is rethrown as IllegalStateException and fails the
            // test.
            Field field = Class.forName("android.support.v4.content.ModernAsyncTask")
                    .getField("THREAD_POOL_EXECUTOR");
            field.setAccessible(true);
            ThreadPoolExecutor loaders = (ThreadPoolExecutor) field.get(null);
            for (int i = 0; i < 15; i++) {
                // Each round polls every 10 ms until the pool is idle or 30 s have passed. A
                // timeout does not fail the test; the round just moves on.
                long deadline = System.currentTimeMillis() + 30000;
                do {
                    Thread.sleep(10);
                } while ((loaders.getActiveCount() > 0 || !loaders.getQueue().isEmpty())
                        && System.currentTimeMillis() < deadline);
                // 15 rounds of 100 ms advance the main looper by 1.5 s in all, three times the 500
                // ms view delay.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected Fragment fragment() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected StickyListHeadersListView list() {
        return (StickyListHeadersListView) fragment().getView().findViewById(R.id.listview);
    }

    /** The values of a column in the rows the list shows, in order. */
    protected List<String> shown(String column) {
        List<String> values = new ArrayList<>();
        // Reads the adapter's cursor rather than the row views, so rows that are off screen are
        // included. No adapter or cursor gives an empty list, and the cursor is left on the last
        // row.
        OCursorListAdapter adapter = (OCursorListAdapter) list().getAdapter();
        Cursor cursor = adapter == null ? null : adapter.getCursor();
        for (int i = 0; cursor != null && i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            values.add(cursor.getString(cursor.getColumnIndex(column)));
        }
        return values;
    }

    /** The text of the list's sticky section header. */
    protected String header() {
        // The first view with id text inside the list.
        return ((TextView) list().findViewById(R.id.text)).getText().toString();
    }

    protected void clickMenu(int itemId) {
        shadowOf(mActivity).clickMenuItem(itemId);
        settle();
    }

    /** Types the text into the action bar's search view. */
    protected void search(String text) {
        SearchView searchView = (SearchView) toolbar().getMenu().findItem(R.id.menu_search).getActionView();
        // Passing false sets the text without submitting it, so only the query-text-change
        // listener fires.
        searchView.setQuery(text, false);
        settle();
    }

    protected void selectGrouping(int position) {
        // Selects the grouping by its position in the action bar's navigation list.
        mActivity.getSupportActionBar().setSelectedNavigationItem(position);
        settle();
    }

    protected Toolbar toolbar() {
        return (Toolbar) mActivity.findViewById(android.support.v7.appcompat.R.id.action_bar);
    }

    protected int syncRequests(String authority) {
        Account account = OUser.current(context()).getAccount();
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
        // No status means no request was recorded for this account and authority, which counts as
        // 0.
        return status == null ? 0 : status.syncRequests;
    }

    protected View view(int id) {
        return fragment().getView().findViewById(id);
    }
}
