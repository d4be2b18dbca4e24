/*
 * Finds the app's sync services from its manifest, then works through the sync requests that
 * ShadowContentResolver has recorded by calling each service's adapter directly, until no requests
 * remain. runPending makes passes over every account of the app's type and every authority,
 * running one request per pair in each pass. Syncs that request further syncs are therefore picked
 * up by a later pass. The ordered list of runs is returned to the caller and also stops syncs that
 * never stop requesting each other.
 */
package com.sylaria.testing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sylaria.core.service.OSyncService;
import com.sylaria.core.support.OUser;
import com.sylaria.core.support.sync.SyncUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the sync host's part under Robolectric: each sync request recorded by ShadowContentResolver
 * is run by the service that the manifest declares for its authority (its adapter's onPerformSync,
 * on the calling thread), until no request is left. AsyncTasks started meanwhile run at once and
 * their results are delivered by idling the main looper.
 */
public final class SyncHost {
    private static final String SYNC_ADAPTER = "android.content.SyncAdapter";

    private SyncHost() {
    }

    /**
     * The sync services of the manifest, by the contentAuthority of their sync-adapter xml.
     */
    public static Map<String, Class<? extends OSyncService>> services(Context context) throws Exception {
        // Insertion order is kept, and it sets the order in which authorities are tried within
        // each pass.
        Map<String, Class<? extends OSyncService>> services = new LinkedHashMap<>();
        Intent intent = new Intent(SYNC_ADAPTER).setPackage(context.getPackageName());
        // Services are matched by the SyncAdapter action within this package. GET_META_DATA is
        // needed for metaData to be filled, and the meta-data under the same key names the
        // sync-adapter XML resource.
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = context.getResources().getXml(info.serviceInfo.metaData.getInt(SYNC_ADAPTER));
            // Skips parser events until the sync-adapter start tag, whose android:contentAuthority
            // keys the service class.
            while (xml.next() != XmlPullParser.START_TAG || !"sync-adapter".equals(xml.getName())) {
            }
            String authority = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "contentAuthority");
            services.put(authority, Class.forName(info.serviceInfo.name).asSubclass(OSyncService.class));
        }
        return services;
    }

    /**
     * Requests a sync of the authority as the app does (SyncUtils) and runs it with every sync it
     * leads to. Returns the authorities run, in order.
     */
    public static List<String> sync(Context context, String authority) throws Exception {
        SyncUtils.get(context).requestSync(authority);
        return runPending(context);
    }

    /**
     * Runs the recorded sync requests, and those they make, until none is left.
     */
    public static List<String> runPending(Context context) throws Exception {
        Map<String, Class<? extends OSyncService>> services = services(context);
        List<String> ran = new ArrayList<>();
        // Done before any service runs, so broadcasts sent by the syncs reach a manager tied to
        // the current application.
        dropStaleBroadcastManager(context);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            idle();
            for (boolean found = true; found; ) {
                found = false;
                for (Account account : AccountManager.get(context).getAccountsByType(OUser.ACCOUNT_TYPE)) {
                    for (Map.Entry<String, Class<? extends OSyncService>> entry : services.entrySet()) {
                        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, entry.getKey());
                        if (status == null || status.syncRequests <= 0)
                            continue;
                        // Checked before each run, so at most 101 runs happen before the loop
                        // gives up and reports what ran.
                        if (ran.size() > 100)
                            throw new IllegalStateException("Endless syncs: " + ran);
                        // The request is counted off before the run, so a sync that requests its
                        // own authority again raises the count and runs again in a later pass.
                        status.syncRequests--;
                        run(context, entry.getValue(), account, entry.getKey(), status.syncExtras);
                        ran.add(entry.getKey());
                        found = true;
                    }
                }
            }
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        return ran;
    }

    private static void run(Context context, Class<? extends OSyncService> cls, Account account,
                            String authority, Bundle extras) {
        // A new service is created and destroyed for every run, so no adapter state carries over
        // between syncs.
        ServiceController<? extends OSyncService> controller = Robolectric.buildService(cls).create();
        // Null when no provider has that authority; the adapter then receives null.
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(authority);
        try {
            controller.get().getAdapter().onPerformSync(account, extras != null ? extras : new Bundle(),
                    authority, client, new SyncResult());
            // Delivers the results of AsyncTasks the adapter started, and the broadcasts it
            // posted, before the service is destroyed.
            idle();
        } finally {
            if (client != null)
                client.close();
            controller.destroy();
        }
    }

    /**
     * LocalBroadcastManager is a static singleton: one left by an earlier test still holds that
     * test's screens' receivers. A fresh process would have a fresh one.
     */
    private static void dropStaleBroadcastManager(Context context) throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        Field appContext = LocalBroadcastManager.class.getDeclaredField("mAppContext");
        instance.setAccessible(true);
        appContext.setAccessible(true);
        Object manager = instance.get(null);
        // Compares by identity with the current application context. A manager built for the same
        // application is kept; any other is cleared, so the next getInstance builds a new one.
        if (manager != null && appContext.get(manager) != context.getApplicationContext()) {
            instance.set(null, null);
        }
    }

    /**
     * Delivers what was posted to the main looper (AsyncTask results, broadcasts).
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
