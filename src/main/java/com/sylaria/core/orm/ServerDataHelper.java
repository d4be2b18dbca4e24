/*
 * Turns model operations into call_kw requests on the model's server, through the OdooClient of
 * the model's user. Every call goes through callKw, which calls getClient first and so fails with
 * OdooException when there is no user or host. create, write, searchRead, read and unlink throw on
 * server errors. createOnServer and updateOnServer catch them, log them and return -1 instead. A
 * result that is not the expected JSON array becomes an OdooException in toArray.
 */
package com.sylaria.core.orm;

import android.util.Log;

import com.sylaria.core.support.OUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import odoo.helper.ODomain;
import odoo.helper.ORecordValues;
import odoo.helper.OdooClient;
import odoo.helper.OdooException;

/**
 * Server calls on one model, as the model's user (see {@link OModel#getServerDataHelper()}).
 */
public class ServerDataHelper {

    private static final String TAG = ServerDataHelper.class.getSimpleName();
    private final OModel mModel;

    public ServerDataHelper(OModel model) {
        mModel = model;
    }

    /**
     * The shared client of the model's user.
     */
    public OdooClient getClient() throws OdooException {
        OUser user = mModel.getUser();
        // Without a user that has a host there is no server to call, so every call of this helper
        // fails here before any request is made.
        if (user == null || user.getHost() == null)
            throw new OdooException("No account");
        return OdooClient.get(user);
    }

    /**
     * {@code model.method(*args, **kwargs)} on the server.
     */
    public Object callKw(String method, JSONArray args, JSONObject kwargs) throws OdooException {
        return getClient().callKw(mModel.getModelName(), method, args, kwargs);
    }

    /**
     * Creates the record on the server; returns its new server id, or -1 on failure.
     */
    public int createOnServer(ORecordValues values) {
        try {
            return create(values);
        } catch (OdooException e) {
            Log.e(TAG, "create " + mModel.getModelName() + ": " + e.getMessage());
            return -1;
        }
    }

    public int create(ORecordValues values) throws OdooException {
        JSONArray args = new JSONArray();
        args.put(values.toJson());
        Object result = callKw("create", args, null);
        // The server may answer create with the new id or with a list of ids; for [42] the id is
        // 42. Anything else, including an empty list, is an error.
        if (result instanceof Number)
            return ((Number) result).intValue();
        if (result instanceof JSONArray && ((JSONArray) result).length() > 0)
            return ((JSONArray) result).optInt(0);
        throw new OdooException("Unexpected create result: " + result);
    }

    /**
     * Writes the values on the server record; returns 1 on success, -1 on failure.
     */
    public int updateOnServer(ORecordValues values, int serverId) {
        // A row that was never created on the server has no id to write to, so this returns -1
        // without a request.
        if (serverId <= 0)
            return -1;
        try {
            write(values, serverId);
            return 1;
        } catch (OdooException e) {
            Log.e(TAG, "write " + mModel.getModelName() + ": " + e.getMessage());
            return -1;
        }
    }

    public void write(ORecordValues values, int serverId) throws OdooException {
        JSONArray args = new JSONArray();
        // write takes the list of target ids first and then the values, so args become
        // [[serverId], {values}].
        args.put(new JSONArray().put(serverId));
        args.put(values.toJson());
        callKw("write", args, null);
    }

    /**
     * search_read: domain may be null, fields null or empty for all, limit 0 for none.
     */
    public JSONArray searchRead(ODomain domain, List<String> fields, int limit) throws OdooException {
        return searchRead(domain, fields, limit, null);
    }

    public JSONArray searchRead(ODomain domain, List<String> fields, int limit, String order) throws OdooException {
        try {
            JSONArray args = new JSONArray();
            args.put(domain != null ? domain.getArray() : new JSONArray());
            JSONObject kwargs = new JSONObject();
            kwargs.put("fields", fields != null ? new JSONArray(fields) : new JSONArray());
            // A limit of 0 or less leaves the key out, so every matching record is returned.
            if (limit > 0)
                kwargs.put("limit", limit);
            if (order != null)
                kwargs.put("order", order);
            return toArray(callKw("search_read", args, kwargs));
        } catch (org.json.JSONException e) {
            throw new OdooException(e.getMessage(), e);
        }
    }

    /**
     * read: the records of those server ids (fields null or empty for all).
     */
    public JSONArray read(List<Integer> ids, List<String> fields) throws OdooException {
        try {
            JSONArray args = new JSONArray();
            args.put(new JSONArray(ids));
            JSONObject kwargs = new JSONObject();
            kwargs.put("fields", fields != null ? new JSONArray(fields) : new JSONArray());
            return toArray(callKw("read", args, kwargs));
        } catch (org.json.JSONException e) {
            throw new OdooException(e.getMessage(), e);
        }
    }

    /**
     * unlink: deletes the server records of those ids.
     */
    public boolean unlink(List<Integer> ids) throws OdooException {
        JSONArray args = new JSONArray();
        args.put(new JSONArray(ids));
        Object result = callKw("unlink", args, null);
        // Any answer other than boolean false, including null, counts as success.
        return !Boolean.FALSE.equals(result);
    }

    /**
     * search_read and read must answer with a list of records; any other result is an error.
     */
    private static JSONArray toArray(Object result) throws OdooException {
        if (result instanceof JSONArray)
            return (JSONArray) result;
        throw new OdooException("Unexpected result: " + result);
    }
}
