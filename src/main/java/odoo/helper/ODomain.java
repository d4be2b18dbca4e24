/*
 * Collects search terms in the order they are added and turns them into the nested JSON list the
 * server expects. Each term's value is converted through OdooClient.toJson.
 */
package odoo.helper;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * A server search domain: [field, operator, value] terms, all to hold, sent on the wire as a JSON
 * list.
 */
public class ODomain {

    private final List<Object[]> mItems = new ArrayList<>();

    public ODomain() {
    }

    /**
     * Returns this so calls can chain. For example, add("name", "ilike", "Pump") followed by
     * getArray gives [["name","ilike","Pump"]].
     */
    public ODomain add(String column, String operator, Object value) {
        mItems.add(new Object[]{column, operator, value});
        return this;
    }

    /**
     * The domain as the JSON list the server reads.
     */
    public JSONArray getArray() {
        JSONArray array = new JSONArray();
        for (Object[] term : mItems) {
            JSONArray jsonTerm = new JSONArray();
            jsonTerm.put(term[0]);
            jsonTerm.put(term[1]);
            // A null value goes out as false, and a list goes out as a JSON array.
            jsonTerm.put(OdooClient.toJson(term[2]));
            array.put(jsonTerm);
        }
        return array;
    }

    @Override
    public String toString() {
        return getArray().toString();
    }
}
