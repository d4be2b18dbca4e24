/*
 * Sends JSON-RPC calls over HTTP POST to a business server and converts between Java values and
 * JSON. Every request goes through post. post wraps the parameters in a "call" envelope, sends the
 * stored session cookie, picks up any new session_id from the response headers and turns an
 * "error" member into an OdooException. authenticate stores the credentials and uid after a
 * successful login. callKw relies on them to log in before the first call and to retry once after
 * a "Session expired" error. get shares one client per host, database and login, and the methods
 * that touch the session are synchronized, so a shared client sends one request at a time.
 */
package odoo.helper;

import com.sylaria.core.support.OUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON-RPC client of the business server: {@code /web/session/authenticate} and
 * {@code /web/dataset/call_kw}. It keeps the session cookie; built from an OUser it logs in with
 * the user's credentials on the first call (and again when the server says the session expired).
 */
public class OdooClient {

    /**
     * Keyed by "host|database|username" and only touched inside the synchronized get.
     */
    private static final Map<String, OdooClient> sClients = new HashMap<>();

    private static final int TIMEOUT_MS = 30000;
    private final String mHost;
    private String mDatabase;
    private String mLogin;
    private String mPassword;
    /**
     * Set from the response cookie or from the login result. Null means no login yet, and callKw
     * then authenticates first.
     */
    private String mSessionId;
    private int mUid = 0;
    /**
     * Grows by one per request and goes out as the JSON-RPC id.
     */
    private int mRequestId = 0;

    public OdooClient(String host) {
        String url = host == null ? "" : host.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;
        while (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);
        mHost = url;
    }

    public OdooClient(OUser user) {
        this(user.getHost());
        mDatabase = user.getDatabase();
        mLogin = user.getUsername();
        mPassword = user.getPassword();
    }

    /**
     * A client shared by all callers for the same account, so the session is reused.
     */
    public static synchronized OdooClient get(OUser user) {
        String key = user.getHost() + "|" + user.getDatabase() + "|" + user.getUsername();
        OdooClient client = sClients.get(key);
        // A stored client is replaced when the password differs, so a changed password starts a
        // fresh session instead of reusing one built with the old credentials.
        if (client == null || (client.mPassword != null && !client.mPassword.equals(user.getPassword()))) {
            client = new OdooClient(user);
            sClients.put(key, client);
        }
        return client;
    }

    public String getHost() {
        return mHost;
    }

    /**
     * Logs in; returns the server's result (uid, name, username, db, company_id, partner_id,
     * session_id). A wrong database, login or password throws with the server's message.
     */
    public synchronized JSONObject authenticate(String db, String login, String password) throws OdooException {
        try {
            JSONObject params = new JSONObject();
            params.put("db", db);
            params.put("login", login);
            params.put("password", password);
            // Cleared first so the login request carries no earlier session cookie. A failed login
            // leaves the client without a session but with its previous credentials.
            mSessionId = null;
            Object result = post("/web/session/authenticate", params);
            // A null or non-object result means the server refused the login.
            if (!(result instanceof JSONObject))
                throw new OdooException("Access Denied");
            JSONObject user = (JSONObject) result;
            mUid = user.optInt("uid", 0);
            if (mUid <= 0)
                throw new OdooException("Access Denied");
            // The cookie read in post wins. The session_id in the result is only the fallback when
            // no cookie came.
            if (mSessionId == null && user.has("session_id"))
                mSessionId = user.optString("session_id");
            // Credentials are stored only after a valid uid, so callKw can log in again with them
            // later.
            mDatabase = db;
            mLogin = login;
            mPassword = password;
            return user;
        } catch (JSONException e) {
            throw new OdooException(e.getMessage(), e);
        }
    }

    /**
     * Calls {@code model.method(*args, **kwargs)} on the server and returns its result (a
     * JSONArray, JSONObject, Number, Boolean or String).
     */
    public synchronized Object callKw(String model, String method, JSONArray args, JSONObject kwargs)
            throws OdooException {
        // Lazy login: a client built from an OUser has credentials but no session until this first
        // call. A client built from a bare host has no login and never authenticates here.
        if (mSessionId == null && mLogin != null)
            authenticate(mDatabase, mLogin, mPassword);
        try {
            return doCallKw(model, method, args, kwargs);
        } catch (OdooException e) {
            // Only one retry is made. If the repeated call fails too, its exception propagates.
            if (mLogin != null && e.getMessage() != null && e.getMessage().contains("Session expired")) {
                authenticate(mDatabase, mLogin, mPassword);
                return doCallKw(model, method, args, kwargs);
            }
            throw e;
        }
    }

    private Object doCallKw(String model, String method, JSONArray args, JSONObject kwargs) throws OdooException {
        try {
            JSONObject params = new JSONObject();
            params.put("model", model);
            params.put("method", method);
            // Null args or kwargs go out as an empty list and an empty object.
            params.put("args", args != null ? args : new JSONArray());
            params.put("kwargs", kwargs != null ? kwargs : new JSONObject());
            return post("/web/dataset/call_kw", params);
        } catch (JSONException e) {
            throw new OdooException(e.getMessage(), e);
        }
    }

    private Object post(String path, JSONObject params) throws OdooException {
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("jsonrpc", "2.0");
            body.put("method", "call");
            // Pre-increment, so the first request has id 1.
            body.put("id", ++mRequestId);
            body.put("params", params);
            byte[] data = body.toString().getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(mHost + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (mSessionId != null)
                connection.setRequestProperty("Cookie", "session_id=" + mSessionId);
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();

            int status = connection.getResponseCode();
            // Read before the body, so a cookie sent with an error response is still kept.
            readSessionCookie(connection);
            // For status 400 and above the body comes from the error stream, which can be null.
            // The resulting empty text then fails JSON parsing and becomes "Invalid server
            // response".
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in != null ? readAll(in) : "";
            // An error status with a JSON body is parsed below, so the server's own error message
            // reaches the caller instead of the bare HTTP status.
            if (status >= 400 && !text.trim().startsWith("{")) {
                throw new OdooException("HTTP " + status + " " + connection.getResponseMessage());
            }
            JSONObject response = new JSONObject(text);
            if (response.has("error")) {
                JSONObject error = response.optJSONObject("error");
                String message = "Server error";
                if (error != null) {
                    JSONObject errorData = error.optJSONObject("data");
                    // The detailed data.message is preferred over the top-level message. If
                    // neither exists, the text stays "Server error".
                    message = errorData != null && errorData.has("message")
                            ? errorData.optString("message") : error.optString("message", message);
                }
                throw new OdooException(message);
            }
            // Null when the response has no result member.
            return response.opt("result");
        } catch (JSONException e) {
            throw new OdooException("Invalid server response: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new OdooException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        } finally {
            // Runs on success and on every exception path.
            if (connection != null)
                connection.disconnect();
        }
    }

    private void readSessionCookie(HttpURLConnection connection) {
        List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
        if (cookies == null)
            cookies = connection.getHeaderFields().get("set-cookie");
        if (cookies == null)
            return;
        for (String cookie : cookies) {
            for (String part : cookie.split(";")) {
                String p = part.trim();
                // Only the session_id attribute is taken. If several cookies set it, the last one
                // wins.
                if (p.startsWith("session_id="))
                    mSessionId = p.substring("session_id=".length());
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        // Bytes are gathered first and decoded once at the end, so a multi-byte UTF-8 character
        // split across two 8 KB reads still decodes whole.
        while ((read = in.read(chunk)) != -1)
            buffer.write(chunk, 0, read);
        in.close();
        return buffer.toString("UTF-8");
    }

    /**
     * A Java value (Map, Collection, array, ODomain, primitives, null) as a JSON value.
     */
    public static Object toJson(Object value) {
        if (value == null)
            return false;
        if (value instanceof ODomain)
            return ((ODomain) value).getArray();
        if (value instanceof JSONObject || value instanceof JSONArray)
            return value;
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    // Keys become strings and values convert recursively. A JSONException here
                    // becomes an unchecked IllegalArgumentException.
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            }
            return object;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value)
                array.put(toJson(item));
            return array;
        }
        if (value instanceof Object[]) {
            JSONArray array = new JSONArray();
            for (Object item : (Object[]) value)
                array.put(toJson(item));
            return array;
        }
        // Primitive int arrays are not Object[], so they need their own branch. For example, a
        // List holding new Object[]{6, 0, new int[]{1, 2}} becomes [[6,0,[1,2]]].
        if (value instanceof int[]) {
            JSONArray array = new JSONArray();
            for (int item : (int[]) value)
                array.put(item);
            return array;
        }
        // Strings, numbers, booleans and any other type pass through unchanged.
        return value;
    }

    /**
     * A JSON value as plain Java: JSONArray to ArrayList, JSONObject to HashMap, null to false.
     */
    public static Object fromJson(Object value) {
        // Both Java null and JSON null become false, matching toJson.
        if (value == null || value == JSONObject.NULL)
            return false;
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++)
                list.add(fromJson(array.opt(i)));
            return list;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            HashMap<String, Object> map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, fromJson(object.opt(key)));
            }
            return map;
        }
        return value;
    }
}
