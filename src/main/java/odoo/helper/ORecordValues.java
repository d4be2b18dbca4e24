/*
 * A map of column values that serialises itself to a JSON object, converting nested lists and
 * arrays on the way.
 */
package odoo.helper;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Record values in the server's form (many2one as server id, many2many as [[6, 0, [ids]]]),
 * sent by create and write.
 */
public class ORecordValues extends HashMap<String, Object> {

    public ORecordValues() {
    }

    public JSONObject toJson() {
        // The cast holds because a Map always takes toJson's Map branch.
        return (JSONObject) OdooClient.toJson(this);
    }
}
