/*
 * Gives asset screen tests a fresh account, a GPS fix and two stored locations before each test,
 * plus helpers that start activities, drain the main looper, and reach into forms, menus and
 * dialogs. Set-up makes AsyncTask work run directly on the calling thread, and the @After method
 * clears that override again. Every helper that triggers UI work ends with idle(), so anything the
 * work posts to the main looper is delivered before the caller asserts. Subclasses read mAsset,
 * mWarehouseA and mWarehouseB as set-up leaves them.
 */
package com.sylaria.addons.sylaria.controllers.asset;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sylaria.addons.sylaria.models.asset.Asset;
import com.sylaria.addons.sylaria.models.location.Location;
import com.sylaria.core.orm.OModel;
import com.sylaria.testing.Fixtures;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.concurrent.Callable;

import odoo.controls.OField;
import odoo.controls.OForm;

import static com.sylaria.testing.Fixtures.field;
import static com.sylaria.testing.Fixtures.values;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Asset screen tests' set-up: an account (user 2, company 1), a GPS fix at 48.8566, 2.3522, two
 * locations; and helpers that drive the screens.
 */
public abstract class AssetScreenTestBase {
    protected Application mApp;
    protected Account mAccount;
    /**
     * Asset model made with a null second argument; subclasses use it to insert and read asset
     * rows.
     */
    protected Asset mAsset;
    /**
     * Local _id of the "Warehouse A" location row; insert has already asserted that it is greater
     * than 0.
     */
    protected int mWarehouseA;
    protected int mWarehouseB;

    @Before
    public void setUpAccountLocationAndData() {
        mApp = RuntimeEnvironment.getApplication();
        mAccount = Fixtures.addAccount("user_id", "2", "company_id", "1");
        Fixtures.gpsFix(48.8566, 2.3522);
        // The screens' AsyncTasks run at once; their results arrive with idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // One Location model inserts both rows, so set-up fails at once, naming the model, if the
        // database refuses either row.
        mAsset = new Asset(mApp, null);
        Location location = new Location(mApp, null);
        mWarehouseA = insert(location, "name", "Warehouse A");
        mWarehouseB = insert(location, "name", "Warehouse B");
    }

    @After
    public void resetExecutor() {
        // Passing null clears the direct executor set in set-up, so it does not stay in place for
        // the tests that follow.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    /** Inserts a row from column/value pairs and returns its _id. */
    protected static int insert(OModel model, Object... pairs) {
        // The pairs alternate column and value, so insert(location, "name", "Warehouse A") stores
        // one column; an id of 0 or less fails the test with the model's name.
        int id = model.insert(values(pairs));
        assertTrue("insert " + model.getModelName(), id > 0);
        return id;
    }

    /** Starts the activity as an intent from the app would (extras may be null). */
    protected <T extends Activity> T start(Class<T> cls, Bundle extras) {
        Intent intent = new Intent(mApp, cls);
        // Null extras are skipped, so a caller can start a screen with no extras at all.
        if (extras != null)
            intent.putExtras(extras);
        return startWith(cls, intent);
    }

    /** As start, then re-creates the activity as a rotation does. */
    protected <T extends Activity> T startAndRecreate(Class<T> cls, Bundle extras) {
        // setup() takes the activity through create, start and resume; recreate() destroys it and
        // builds a new one as a configuration change does; get() returns the new instance, so
        // assertions see the recreated state.
        T activity = Robolectric.buildActivity(cls, new Intent(mApp, cls).putExtras(extras)).setup().recreate().get();
        idle();
        return activity;
    }

    protected static <T extends Activity> T startWith(Class<T> cls, Intent intent) {
        // After setup() the activity is resumed and visible; idle() then runs what its creation
        // posted before the activity is returned.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs only the tasks already due on the paused main looper; it does not move the looper
        // clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (loaders work on their own threads) until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round moves the looper clock forward 100 ms, running any delayed tasks, then checks
        // the condition and sleeps 20 ms of real time so loader threads can progress; the test
        // fails after 30 s of wall time, and exceptions from the condition propagate.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call())
                return;
            assertTrue("condition not met in time", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    protected static <F extends Fragment> F fragment(FragmentActivity activity, Class<F> cls) {
        // Returns the first added fragment of that class; the AssertionError spares callers a null
        // check.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f))
                return cls.cast(f);
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /** The field's value view (after its label). */
    protected static View valueView(OField field) {
        // Index 1 relies on the OField layout of label at 0 and value view at 1; a different
        // layout gives the wrong view or null.
        return field.getChildAt(1);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The text a read-only form shows for the column. */
    protected static String shown(OForm form, String column) {
        return ((TextView) valueView(field(form, column))).getText().toString();
    }

    /**
     * Setting the text directly sends no key events, so only text watchers see the change.
     */
    protected static void type(OField field, String text) {
        ((EditText) valueView(field)).setText(text);
    }

    protected static void clickMenu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    protected static AlertDialog latestDialog() {
        // getLatestDialog returns the last dialog created even if it has been dismissed, so the
        // check makes the dialog helpers fail clearly when none is showing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("a dialog is shown", dialog != null && dialog.isShowing());
        return dialog;
    }

    /** Picks the item with that text in the latest list dialog. */
    protected static void pickItem(String text) {
        ListView list = latestDialog().getListView();
        // Each adapter item is compared through String.valueOf, so any item whose toString equals
        // the text matches; the first match is clicked, with its position also passed as its id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    protected static void press(int button) {
        // The button is one of the DialogInterface.BUTTON_* constants.
        latestDialog().getButton(button).performClick();
        idle();
    }
}
