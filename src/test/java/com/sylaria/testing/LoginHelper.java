/*
 * Signs in by driving LoginActivity itself. setup() takes the screen to resumed, the four text
 * fields are filled and the Login button is clicked, with AsyncTasks forced to run on the calling
 * thread.
 */
package com.sylaria.testing;

import android.os.Looper;
import android.widget.EditText;

import com.sylaria.R;
import com.sylaria.core.account.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * Signs in through the app's login screen, as a user would: fills its fields, taps Login and
 * lets its background task finish. Returns the screen (finished on success).
 */
public final class LoginHelper {
    private LoginHelper() {
    }

    public static LoginActivity login(String url, String database, String login, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_server_url)).setText(url);
        ((EditText) activity.findViewById(R.id.login_database)).setText(database);
        ((EditText) activity.findViewById(R.id.login_username)).setText(login);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        // With this executor, the task's background work runs inside performClick; idling the main
        // looper then delivers its result to the screen.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            activity.findViewById(R.id.login_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restored in finally, so a failing login does not leave the synchronous executor in
            // place for later code.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        return activity;
    }
}
