/*
 * Collects server url, database, login and password, authenticates them in a background task, then
 * stores or refreshes the matching Android account of type OUser.ACCOUNT_TYPE. onClick validates
 * the fields and starts at most one LoginTask. Its onPostExecute runs on the main thread: it
 * stores the account, runs first-launch setup when no account existed before, reports back to the
 * account framework if the screen was opened through it, and replaces itself with OdooActivity.
 * Failures are shown in the error view, and the form is enabled again.
 */
package com.sylaria.core.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sylaria.OdooActivity;
import com.sylaria.R;
import com.sylaria.config.FirstLaunchConfig;
import com.sylaria.core.support.OUser;

import org.json.JSONObject;

import java.io.IOException;

import odoo.helper.OdooClient;
import odoo.helper.OdooException;

/**
 * The login screen: authenticates on the server the user names and stores the Android account
 * that OUser.current reads; then opens the app. Errors are shown in the screen.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText mServerUrl;
    private EditText mDatabase;
    private EditText mLogin;
    private EditText mPassword;
    private TextView mError;
    private View mProgress;
    private Button mLoginButton;
    /**
     * Non-null while a login runs; it blocks a second start and is cleared first thing in
     * onPostExecute.
     */
    private LoginTask mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(R.string.login_title);
        mServerUrl = (EditText) findViewById(R.id.login_server_url);
        mDatabase = (EditText) findViewById(R.id.login_database);
        mLogin = (EditText) findViewById(R.id.login_username);
        mPassword = (EditText) findViewById(R.id.login_password);
        mError = (TextView) findViewById(R.id.login_error);
        mProgress = findViewById(R.id.login_progress);
        mLoginButton = (Button) findViewById(R.id.login_button);
        mLoginButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String url = mServerUrl.getText().toString().trim();
        String db = mDatabase.getText().toString().trim();
        String login = mLogin.getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces are sent as typed.
        String password = mPassword.getText().toString();
        if (TextUtils.isEmpty(url) || url.equals("http://") || TextUtils.isEmpty(db)
                || TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
            showError(getString(R.string.login_error_required));
            return;
        }
        // A tap during a running login is ignored only after the field check, so missing fields
        // still show their error.
        if (mTask != null)
            return;
        mError.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
        // The button stays disabled until onPostExecute, whatever the outcome.
        mLoginButton.setEnabled(false);
        mTask = new LoginTask(url, db, login, password);
        mTask.execute();
    }

    private void showError(String message) {
        mError.setText(message);
        mError.setVisibility(View.VISIBLE);
    }

    /**
     * Stores (or refreshes) the account of the signed-in user. Returns the account, or null.
     */
    private Account storeAccount(String host, String db, String login, String password, JSONObject user) {
        AccountManager manager = AccountManager.get(this);
        // The account name joins login and database, so login "admin" on database "prod" gives
        // "admin[prod]", and one login on two databases makes two accounts.
        Account account = new Account(login + "[" + db + "]", OUser.ACCOUNT_TYPE);
        Bundle data = new Bundle();
        data.putString("host", host);
        data.putString("database", db);
        data.putString("login", login);
        data.putString("name", user.optString("name", login));
        // optInt gives 0 for a missing key, so a reply without uid stores "0"; ids are stored as
        // text because account user data holds strings.
        data.putString("user_id", String.valueOf(user.optInt("uid")));
        data.putString("partner_id", String.valueOf(user.optInt("partner_id")));
        data.putString("company_id", String.valueOf(user.optInt("company_id")));
        // addAccountExplicitly returns false when the account already exists or could not be
        // added. The loop tells these apart by looking for an equal account, meaning the same name
        // and type.
        if (!manager.addAccountExplicitly(account, password, data)) {
            boolean exists = false;
            for (Account a : manager.getAccountsByType(OUser.ACCOUNT_TYPE)) {
                exists |= a.equals(account);
            }
            if (!exists)
                return null;
            // For an existing account, the new password and every user data value replace the old
            // ones, so each login refreshes the stored server details.
            manager.setPassword(account, password);
            for (String key : data.keySet()) {
                manager.setUserData(account, key, data.getString(key));
            }
        }
        return account;
    }

    private void onLoggedIn(Account account, boolean firstAccount) {
        // The user is read back from the account just stored; first-launch setup runs only for the
        // very first account.
        OUser user = OUser.fromAccount(this, account);
        if (firstAccount) {
            FirstLaunchConfig.onFirstLaunch(getApplicationContext(), user);
        }
        AccountAuthenticatorResponse response = getIntent()
                .getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        // Set only when the screen was opened through AuthenticatorService.addAccount; answering
        // it hands the new account's name and type back to the caller.
        if (response != null) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            response.onResult(result);
        }
        startActivity(new Intent(this, OdooActivity.class));
        // finish removes the login screen, so Back from OdooActivity does not return to it.
        finish();
    }

    /**
     * Authenticates off the main thread; the account is stored on the main thread after.
     */
    private class LoginTask extends AsyncTask<Void, Void, JSONObject> {
        private String mUrl;
        private String mDb;
        private String mUser;
        private String mPass;
        /**
         * Host reported by OdooClient for the typed url; this, not the raw field text, is stored
         * as "host".
         */
        private String mHost;
        /**
         * Message shown when authentication fails. It is written in doInBackground and read in
         * onPostExecute, which AsyncTask runs afterwards on the main thread.
         */
        private String mFailure;

        LoginTask(String url, String db, String login, String password) {
            mUrl = url;
            mDb = db;
            mUser = login;
            mPass = password;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                OdooClient client = new OdooClient(mUrl);
                mHost = client.getHost();
                return client.authenticate(mDb, mUser, mPass);
            } catch (OdooException e) {
                // Failures are sorted by cause. An IOException underneath shows the unreachable
                // text with its message, a message containing "Access Denied" shows the denied
                // text, and anything else shows the server's own message.
                if (e.getCause() instanceof IOException) {
                    mFailure = getString(R.string.login_error_unreachable, e.getMessage());
                } else if (e.getMessage() != null && e.getMessage().contains("Access Denied")) {
                    mFailure = getString(R.string.login_error_denied);
                } else {
                    mFailure = e.getMessage();
                }
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject user) {
            // Cleared before any early return so the next tap can start a new login.
            mTask = null;
            mProgress.setVisibility(View.GONE);
            mLoginButton.setEnabled(true);
            if (user == null) {
                showError(mFailure);
                return;
            }
            // Counted before storeAccount adds the new account, so only a login on a device with
            // no account of this type sees zero and triggers first-launch setup.
            boolean firstAccount = AccountManager.get(LoginActivity.this)
                    .getAccountsByType(OUser.ACCOUNT_TYPE).length == 0;
            Account account = storeAccount(mHost, mDb, mUser, mPass, user);
            if (account == null) {
                // A null from storeAccount means the account could not be added and no equal
                // account exists.
                showError(getString(R.string.login_error_account));
                return;
            }
            onLoggedIn(account, firstAccount);
        }
    }
}
