/*
 * Describes one toolbar action: display texts, an optional icon, a count, a tag and a click
 * handler. It is built with setters that each return this, as in new
 * ToolbarAction().setLabel(l).setIcon(d).setClickListener(c).
 */
package app.config;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Holds a live Drawable and a View.OnClickListener and, unlike most models in this package, does
 * not implement Serializable.
 */
public class ToolbarAction {

    String label;
    String text;
    Drawable icon;
    String hint;
    String description;
    /**
     * A plain int with no lower bound; 0 and negative values are stored as given.
     */
    int count;
    String tag;
    /**
     * Null until setClickListener is called, so code reading it must handle null.
     */
    View.OnClickListener clickListener;

    public ToolbarAction() {

    }

    public String getLabel() {
        return label;
    }

    public String getText() {
        return text;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getCount() {
        return count;
    }

    public String getTag() {
        return tag;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public String getHint() {
        return hint;
    }

    public String getDescription() {
        return description;
    }

    public ToolbarAction setLabel(String label) {
        this.label = label;
        return this;
    }

    public ToolbarAction setText(String text) {
        this.text = text;
        return this;
    }

    public ToolbarAction setIcon(Drawable icon) {
        this.icon = icon;
        return this;
    }

    public ToolbarAction setCount(int count) {
        this.count = count;
        return this;
    }

    public ToolbarAction setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public ToolbarAction setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public ToolbarAction setHint(String hint) {
        this.hint = hint;
        return this;
    }

    public ToolbarAction setDescription(String description) {
        this.description = description;
        return this;
    }
}
