/*
 * Builds a snapshot of the signed-in user from the platform AccountManager. current takes the
 * first account of the app's type, and fromAccount copies that account's user data and password
 * into fields. Nothing is written back, so a snapshot keeps the values it read even if the account
 * changes later. Numeric ids that are missing or malformed become 0.
 */
package com.sylaria.core.support;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.sylaria.App;

/**
 * The signed-in user, read from the app's Android account (type {@link #ACCOUNT_TYPE}, named
 * {@code login[database]}, user data keys host, database, login, name, user_id, partner_id,
 * company_id; the password is the account's password).
 */
public class OUser {

    /**
     * SyncUtils also finds its account through current(), so both see only accounts of this type.
     */
    public static final String ACCOUNT_TYPE = App.APPLICATION_ID + ".auth";

    private Account mAccount;
    private String mHost;
    private String mDatabase;
    private String mUsername;
    private String mName;
    private String mPassword;
    private int mUserId;
    private int mPartnerId;
    private int mCompanyId;

    /**
     * The user of the app's first account, or null when there is none.
     */
    public static OUser current(Context context) {
        if (context == null)
            return null;
        AccountManager manager = AccountManager.get(context);
        // With several accounts of this type, only the first in the array AccountManager returns
        // is used.
        Account[] accounts = manager.getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0)
            return null;
        return fromAccount(context, accounts[0]);
    }

    /**
     * Reads a user from the given account of the app.
     */
    public static OUser fromAccount(Context context, Account account) {
        AccountManager manager = AccountManager.get(context);
        OUser user = new OUser();
        user.mAccount = account;
        user.mHost = manager.getUserData(account, "host");
        user.mDatabase = manager.getUserData(account, "database");
        user.mUsername = manager.getUserData(account, "login");
        user.mName = manager.getUserData(account, "name");
        user.mPassword = manager.getPassword(account);
        user.mUserId = toInt(manager.getUserData(account, "user_id"));
        user.mPartnerId = toInt(manager.getUserData(account, "partner_id"));
        user.mCompanyId = toInt(manager.getUserData(account, "company_id"));
        return user;
    }

    /**
     * Parses an id from account user data: null gives 0, " 42 " gives 42 after trim, and "abc"
     * gives 0 through the caught NumberFormatException, so an id of 0 means absent or unreadable.
     */
    private static int toInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Account getAccount() {
        return mAccount;
    }

    public String getHost() {
        return mHost;
    }

    public String getDatabase() {
        return mDatabase;
    }

    /**
     * The login.
     */
    public String getUsername() {
        return mUsername;
    }

    public String getName() {
        return mName;
    }

    public String getPassword() {
        return mPassword;
    }

    /**
     * The server's id of the user (res.users).
     */
    public int getUserId() {
        return mUserId;
    }

    public int getPartnerId() {
        return mPartnerId;
    }

    public int getCompanyId() {
        return mCompanyId;
    }

    @Override
    public String toString() {
        // For example, login "admin" and database "prod" give "admin[prod]"; a null field prints
        // as "null".
        return mUsername + "[" + mDatabase + "]";
    }
}
