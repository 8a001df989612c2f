/*
 * Serializable count entry pairing a number with a label, a code and a sort order; values are
 * stored as given.
 */
package app.config;

import java.io.Serializable;

public class Tally implements Serializable {

    private int count;
    private String label;
    private String code;
    /**
     * Set only through setSortOrder; this class applies no ordering itself.
     */
    private int sortOrder;

    public int getCount() {
        return count;
    }

    public String getLabel() {
        return label;
    }

    public String getCode() {
        return code;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
