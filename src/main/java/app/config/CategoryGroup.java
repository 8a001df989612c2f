/*
 * Serializable holder for one category group: a numeric id, title texts, image and icon URLs, a
 * label, a code, an item list and a count. Fields are set and read as given, with no validation.
 */
package app.config;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * All fields are primitives, Strings or an ArrayList, so whether an instance serializes also
 * depends on what items contains.
 */
public class CategoryGroup implements Serializable {

    private int id;
    private String title;
    private String subtitle;
    private String imageUrl;
    private String iconUrl;
    private String label;
    /**
     * An untyped raw list, whose element type is whatever the caller stores.
     */
    private ArrayList items;
    /**
     * Kept separately from items and never derived from its size, so the two values can disagree.
     */
    private int count;
    private String code;

    public String getLabel() {
        return this.label;
    }

    public ArrayList getItems() {
        return this.items;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getCode() {
        return this.code;
    }

    public int getId() {
        return this.id;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getTitle() {
        return this.title;
    }

    public int getCount() {
        return this.count;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
