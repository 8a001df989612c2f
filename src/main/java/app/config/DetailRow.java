/*
 * Serializable key/value row with an optional map of extra values copied from JSON. Setters return
 * this so a row can be built in one chain.
 */
package app.config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailRow implements Serializable {

    private String key;
    private String value;
    private HashMap extras;

    public DetailRow() {

    }

    public String getKey() {
        return key;
    }

    public HashMap getExtras() {
        // When no map is set, this returns a fresh empty HashMap that is not stored, so anything
        // put into it is lost.
        return extras != null ? extras : new HashMap();
    }

    public String getValue() {
        return value;
    }

    public DetailRow setKey(String key) {
        this.key = key;
        return this;
    }

    public DetailRow setExtras(HashMap extras) {
        this.extras = extras;
        return this;
    }

    public DetailRow readExtras(JSONObject res) throws JSONException {
        // Replaces any previous extras, and a null res leaves an empty map. Only top-level keys
        // are copied, so {"a":1,"b":{"c":2}} maps a to 1 and b to the nested JSONObject.
        this.extras = new HashMap<>();
        if (null != res) {
            for (Iterator<String> i = res.keys(); i.hasNext(); ) {
                String key = i.next();
                this.extras.put(key, res.get(key));
            }
        }
        return this;
    }

    public DetailRow setValue(String value) {
        this.value = value;
        return this;
    }

}
