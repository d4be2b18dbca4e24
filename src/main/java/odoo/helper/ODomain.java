package odoo.helper;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * A server search domain: [field, operator, value] terms and "&"/"|"/"!" prefix operators, sent
 * on the wire as a JSON list.
 */
public class ODomain {

    private final List<Object> mItems = new ArrayList<>();

    public ODomain() {
    }

    public ODomain add(String column, String operator, Object value) {
        mItems.add(new Object[]{column, operator, value});
        return this;
    }

    /**
     * Adds a prefix operator ("&", "|" or "!").
     */
    public ODomain add(String operator) {
        mItems.add(operator);
        return this;
    }

    /**
     * Appends the terms of another domain (null is ignored).
     */
    public ODomain append(ODomain domain) {
        if (domain != null) mItems.addAll(domain.mItems);
        return this;
    }

    public boolean isEmpty() {
        return mItems.isEmpty();
    }

    /**
     * The domain as the JSON list the server reads.
     */
    public JSONArray getArray() {
        JSONArray array = new JSONArray();
        for (Object item : mItems) {
            if (item instanceof Object[]) {
                Object[] term = (Object[]) item;
                JSONArray jsonTerm = new JSONArray();
                jsonTerm.put(term[0]);
                jsonTerm.put(term[1]);
                jsonTerm.put(OdooClient.toJson(term[2]));
                array.put(jsonTerm);
            } else {
                array.put(item);
            }
        }
        return array;
    }

    @Override
    public String toString() {
        return getArray().toString();
    }
}
