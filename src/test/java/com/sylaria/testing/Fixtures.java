/*
 * Shared test helpers that set up Android state through Robolectric shadows and reflection: an
 * account with user data, location permission with a GPS position, a cleared FileProvider cache, a
 * camera request answered with a photo file, and lookups of form fields and value maps. Each works
 * on the application that RuntimeEnvironment gives the current test, so they belong inside a test
 * or its set-up.
 */
package com.sylaria.testing;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import com.sylaria.base.addons.ir.feature.OFileManager;
import com.sylaria.core.orm.OValues;
import com.sylaria.core.support.OUser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import odoo.controls.OField;
import odoo.controls.OForm;

import static org.robolectric.Shadows.shadowOf;

/** Set-up and screen helpers shared by the tests. */
public final class Fixtures {
    /** A 4x4 PNG, the "photo" the camera writes. */
    private static final byte[] PHOTO = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkp"
            + "AAAAEElEQVR4nGOQ63gKRwzEcQB1whixgoZ6PAAAAABJRU5ErkJggg==", Base64.DEFAULT);

    private Fixtures() {
    }

    /** Adds the account admin[sylaria] (password admin) with the user data given as key/value pairs. */
    public static Account addAccount(String... userData) {
        AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account("admin[sylaria]", OUser.ACCOUNT_TYPE);
        manager.addAccountExplicitly(account, "admin", null);
        // Arguments alternate key and value, so ("host", url, "user_id", "2") sets two entries; an
        // odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < userData.length; i += 2)
            manager.setUserData(account, userData[i], userData[i + 1]);
        return account;
    }

    /** Grants location, enables GPS and gives it a fix (taken now) at the position. */
    public static void gpsFix(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(fix);
    }

    /** FileProvider keeps its roots statically: drops those of an earlier test's data dir. */
    public static void clearFileProviderCache() throws Exception {
        // Reaches the private static sCache of the support FileProvider by name; this fails with
        // NoSuchFieldException if that field is not present.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Answers the camera request the activity started: writes PHOTO where it asks, returns OK. */
    public static ShadowActivity.IntentForResult answerCamera(Activity activity) throws Exception {
        // The activity must already have started an activity for result, the camera intent;
        // otherwise there is no output URI to read.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only the last segment of the output URI is used, so the photo lands in the app's images
        // directory under the file name the activity asked for.
        File file = new File(OFileManager.getImagesDir(RuntimeEnvironment.getApplication()), output.getLastPathSegment());
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(PHOTO);
        }
        // RESULT_OK is delivered with a null data intent, so the activity has to take the photo
        // from the file just written; idling then runs whatever it posted in response.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        SyncHost.idle();
        return camera;
    }

    /**
     * Finds the form field bound to the column; a missing field fails the test with an
     * AssertionError that names it.
     */
    public static OField field(OForm form, String column) {
        for (OField f : form.getFields()) {
            if (column.equals(f.getFieldName()))
                return f;
        }
        throw new AssertionError("no field " + column);
    }

    /**
     * Names must be Strings or the cast throws, and an odd argument count throws on the last name.
     */
    public static OValues values(Object... pairs) {
        OValues values = new OValues();
        for (int i = 0; i < pairs.length; i += 2)
            values.put((String) pairs[i], pairs[i + 1]);
        return values;
    }
}
