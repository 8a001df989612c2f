/*
 * Holds five display strings that all start empty; setters store whatever they are given,
 * including null, and each getter maps a stored null back to an empty string, so readers never see
 * null.
 */
package app.config;

import java.io.Serializable;

public class LabelSet implements Serializable {

    private String label, value, hint, prefix, suffix;

    {
        label = "";
        value = "";
        hint = "";
        prefix = "";
        suffix = "";
    }

    /**
     * The null check matters because a setter can store null after the initializer has run; for
     * example setPrefix(null) followed by getPrefix() yields an empty string.
     */
    public String getPrefix() {
        return prefix != null ? prefix : "";
    }

    public String getLabel() {
        return label != null ? label : "";
    }

    public String getValue() {
        return value != null ? value : "";
    }

    public String getHint() {
        return hint != null ? hint : "";
    }

    public String getSuffix() {
        return suffix != null ? suffix : "";
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
}
