/*
 * Serializable string pair whose getters never return null: both fields start as "", and a null
 * stored through a setter reads back as "".
 */
package app.config;

import java.io.Serializable;

public class KeyValue implements Serializable {

    private String key = "";
    private String value = "";

    public String getKey() {
        return key != null ? key : "";
    }

    public String getValue() {
        return value != null ? value : "";
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
