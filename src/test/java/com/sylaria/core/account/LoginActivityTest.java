/*
 * Checks the login flow against a server the class rule starts once for the class. A good login
 * stores the user's host, password and server ids and hands over to OdooActivity. A wrong password
 * shows the denied message and stores no account, and a server that cannot be reached shows a
 * connection error. Each test logs in through LoginHelper and reads the result from the activity
 * and OUser.current.
 */
package com.sylaria.core.account;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sylaria.OdooActivity;
import com.sylaria.R;
import com.sylaria.core.support.OUser;
import com.sylaria.testing.LoginHelper;
import com.sylaria.testing.TestServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login screen, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * As a class rule, one server is started before the tests of this class and stopped after them
     * all.
     */
    @ClassRule
    public static final TestServer sServer = new TestServer();

    @Test
    public void loginStoresAccountAndOpensApp() {
        // With no account the launcher hands over to the login screen
        OdooActivity launcher = Robolectric.buildActivity(OdooActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // After this login the current user carries account name "admin[sylaria]", the server's
        // URL and password, and the ids 2, 1 and 3 that the server returns.
        LoginActivity activity = LoginHelper.login(sServer.url(), "sylaria", "admin", "admin");
        Context context = RuntimeEnvironment.getApplication();
        OUser user = OUser.current(context);
        assertEquals("admin[sylaria]", user.getAccount().name);
        assertEquals(sServer.url(), user.getHost());
        assertEquals("admin", user.getPassword());
        assertEquals(2, user.getUserId());
        assertEquals(1, user.getCompanyId());
        assertEquals(3, user.getPartnerId());
        // On success the login screen starts OdooActivity and finishes itself.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OdooActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordIsRefused() {
        // A refused password leaves the screen open with R.string.login_error_denied shown, and
        // stores no user and no account of the app's type.
        LoginActivity activity = LoginHelper.login(sServer.url(), "sylaria", "admin", "wrong");
        TextView error = (TextView) activity.findViewById(R.id.login_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.login_error_denied), error.getText().toString());
        assertFalse(activity.isFinishing());
        assertNull(OUser.current(activity));
        assertEquals(0, AccountManager.get(activity).getAccountsByType(OUser.ACCOUNT_TYPE).length);
    }

    @Test
    public void unreachableServerShowsError() {
        // Port 1 on the local machine makes the connection fail; only the start of the message is
        // checked.
        LoginActivity activity = LoginHelper.login("http://127.0.0.1:1", "sylaria", "admin", "admin");
        TextView error = (TextView) activity.findViewById(R.id.login_error);
        assertTrue(error.getText().toString().startsWith("Cannot reach the server"));
        assertNull(OUser.current(activity));
    }
}
