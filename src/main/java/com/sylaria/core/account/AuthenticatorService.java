/*
 * Binds the app's account authenticator to the system account framework. onCreate builds the
 * authenticator once, and onBind returns its binder. When the system asks to add an account, the
 * authenticator answers with an intent to LoginActivity carrying the system's response object,
 * which LoginActivity completes after a successful login. Every other request gets null or a
 * negative result.
 */
package com.sylaria.core.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Serves the app's account type to the system: adding an account opens the login screen.
 */
public class AuthenticatorService extends Service {
    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system calls onCreate before any bind, so the authenticator is always set here.
        return mAuthenticator.getIBinder();
    }

    /**
     * Only addAccount does something; the app keeps the password itself, so no token is handed out.
     */
    static class Authenticator extends AbstractAccountAuthenticator {
        private Context mContext;

        Authenticator(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                                 String authTokenType, String[] requiredFeatures, Bundle options) {
            Intent intent = new Intent(mContext, LoginActivity.class);
            // The response travels inside the intent so LoginActivity can report the new account
            // back to whoever asked for it.
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            Bundle result = new Bundle();
            // A KEY_INTENT result makes the account manager start that screen instead of taking a
            // finished answer.
            result.putParcelable(AccountManager.KEY_INTENT, intent);
            return result;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                                         Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                                   String authTokenType, Bundle options) {
            // No token is issued; LoginActivity keeps the password in the account itself through
            // addAccountExplicitly or setPassword.
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                        String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                                  String[] features) {
            Bundle result = new Bundle();
            // Every feature asked about is reported as unsupported.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }
    }
}
