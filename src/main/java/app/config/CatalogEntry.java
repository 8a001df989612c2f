/*
 * Builds a tree of display entries from JSON and holds each entry's text, colors, link and nested
 * lists. parseList walks a JSON array and fills one entry per object, with empty-string defaults.
 * It recurses into at most one nested array per object, chosen by a fixed key priority, and parse
 * is a one-object wrapper around it. Any failure, checked JSON exceptions included, leaves
 * parseList unchecked through sneakyThrow. The nested Options class holds a form choice with
 * chained setters, and the parser never touches it.
 */
package app.config;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogEntry implements Serializable {

    private String id;
    private String icon;
    private String title;
    private String caption;
    private String description;
    /**
     * parseList sets these two directly rather than through setters. They are the only parsed
     * strings that default to null instead of "".
     */
    private String info, notice;
    private String link;
    /**
     * parseList never fills this field: a "url" key in the JSON is stored in link instead, so
     * parsed entries keep url null.
     */
    private String url;
    /**
     * These are raw lists. When parseList fills them they hold CatalogEntry objects, and it sets
     * at most one of bottomMenu, children and gridChildren per entry.
     */
    private ArrayList children;
    private String subtext;
    private String subtitle;
    private boolean expanded;
    private String tag;
    private String footer;
    /**
     * parseList leaves popupMenu null, because JSON popup lists are stored in bottomMenu.
     */
    private ArrayList popupMenu;
    private ArrayList bottomMenu;
    private ArrayList gridChildren;
    private String textColor;
    private String backgroundColor;
    /**
     * bold, visible, enabled and type are not read from JSON, so parsed entries hold false and 0
     * until a caller sets them.
     */
    private boolean bold;
    private boolean visible;
    private boolean enabled;
    private int type;
    private String badge;

    /**
     * Wraps the object in a one-element array so it gets the same defaults and nesting rules as
     * list items, then returns that single result. Errors surface exactly as they do from
     * parseList.
     */
    public static CatalogEntry parse(JSONObject object) {
        return (CatalogEntry) CatalogEntry.parseList(new JSONArray().put(object)).get(0);
    }

    /**
     * Returns a new list with one entry per array element, in array order; an empty array gives an
     * empty list. Nested arrays are parsed by calling this method again, so the depth follows the
     * JSON's own nesting.
     */
    public static ArrayList parseList(JSONArray jsonArray) {
        try {
            ArrayList list = new ArrayList();
            for (int i = 0; i < jsonArray.length(); i++) {
                // getJSONObject throws when an element is not an object, and that aborts the whole
                // parse, not just this element.
                JSONObject object = jsonArray.getJSONObject(i);
                CatalogEntry entry = new CatalogEntry();

                // The title falls back to the "text" key and then to "". For example,
                // {"text":"Home"} gives the title "Home".
                entry.setTitle(object.has("title")
                        ? object.getString("title")
                        : object.has("text") ? object.getString("text") : "");
                entry.setId(object.has("id") ? object.getString("id") : "");
                entry.setDescription(object.has("description") ? object.getString("description") : "");
                entry.info = object.optString("info", null);
                entry.notice = object.optString("notice", null);
                entry.setIcon(object.has("icon") ? object.getString("icon") : "");
                entry.setBadge(object.has("badge") ? object.getString("badge") : "");
                entry.setTextColor(object.has("text_color") ? object.getString("text_color") : "");
                entry.setBackgroundColor(object.has("background_color") ? object.getString("background_color") : "");
                // The link prefers "link" over "url", so when both keys are present the url value
                // is ignored.
                entry.setLink(object.has("link") ? object.getString("link") : (
                        object.has("url") ? object.getString("url") : ""
                ));

                // popup and bottom lists all fill the bottom menu; only the first non-empty list is used
                if (object.has("bottom_menu") && object.getJSONArray("bottom_menu").length() > 0) {
                    // This branch, like each one below it, also requires a non-empty array, so an
                    // empty "bottom_menu" falls through to the next key. For example,
                    // {"bottom_menu":[],"sub_category":[{...}]} skips this branch and sets
                    // children, while a non-empty bottom_menu would leave sub_category unread. A
                    // key that is present with a non-array value makes getJSONArray throw.
                    entry.setBottomMenu(CatalogEntry.parseList(object.getJSONArray("bottom_menu")));
                } else if (object.has("popup_menu") && object.getJSONArray("popup_menu").length() > 0) {
                    entry.setBottomMenu(CatalogEntry.parseList(object.getJSONArray("popup_menu")));
                } else if (object.has("bottom_sub_category") && object.getJSONArray("bottom_sub_category").length() > 0) {
                    entry.setBottomMenu(CatalogEntry.parseList(object.getJSONArray("bottom_sub_category")));
                } else if (object.has("popup_sub_category") && object.getJSONArray("popup_sub_category").length() > 0) {
                    entry.setBottomMenu(CatalogEntry.parseList(object.getJSONArray("popup_sub_category")));
                } else if (object.has("sub_category") && object.getJSONArray("sub_category").length() > 0) {
                    // Reached only when none of the four menu keys above holds a non-empty array.
                    // Both "sub_category" and "contents" become children, and sub_category wins
                    // when both qualify.
                    entry.setChildren(CatalogEntry.parseList(object.getJSONArray("sub_category")));
                } else if (object.has("grid_sub_category") && object.getJSONArray("grid_sub_category").length() > 0) {
                    // Two spellings of the grid key are accepted, and the underscored one wins
                    // when both are non-empty.
                    entry.setGridChildren(CatalogEntry.parseList(object.getJSONArray("grid_sub_category")));
                } else if (object.has("grid_subcategory") && object.getJSONArray("grid_subcategory").length() > 0) {
                    entry.setGridChildren(CatalogEntry.parseList(object.getJSONArray("grid_subcategory")));
                } else if (object.has("contents") && object.getJSONArray("contents").length() > 0) {
                    entry.setChildren(CatalogEntry.parseList(object.getJSONArray("contents")));
                }
                // The entry is added even when no nested key matched; in that case bottomMenu,
                // children and gridChildren all stay null rather than empty.
                list.add(entry);
            }
            return list;
        } catch (Throwable thrown) {
            // Any Throwable, a checked JSONException included, is rethrown unchanged and
            // undeclared, so callers see the original exception type.
            throw sneakyThrow(thrown);
        }
    }

    public void setBottomMenu(ArrayList bottomMenu) {
        this.bottomMenu = bottomMenu;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * Returns this, unlike most setters in this class, so calls to it can be chained.
     */
    public CatalogEntry setDescription(String description) {
        this.description = description;
        return this;
    }

    public void setGridChildren(ArrayList gridChildren) {
        this.gridChildren = gridChildren;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPopupMenu(ArrayList popupMenu) {
        this.popupMenu = popupMenu;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setSubtext(String subtext) {
        this.subtext = subtext;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setChildren(ArrayList children) {
        this.children = children;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getBadge() {
        return badge;
    }

    public ArrayList getBottomMenu() {
        return bottomMenu;
    }

    public String getTag() {
        return tag;
    }

    public String getCaption() {
        return caption;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The entry's "info" and "notice" values as JSON text, or null when the server sends none;
     * either one shows the info icon on a product card.
     */
    public String getInfo() {
        return info;
    }

    public String getNotice() {
        return notice;
    }

    public ArrayList getGridChildren() {
        return gridChildren;
    }

    public String getIcon() {
        return icon;
    }

    public int getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getLink() {
        return link;
    }

    public String getTitle() {
        return title;
    }

    public String getFooter() {
        return footer;
    }

    public String getSubtext() {
        return subtext;
    }

    public String getUrl() {
        return url;
    }

    public ArrayList getChildren() {
        return children;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    // Rethrows checked JSON exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased at runtime, so
        // the original object is thrown as it is. The RuntimeException return type only lets
        // callers write throw sneakyThrow(...); the method never actually returns.
        throw (T) thrown;
    }

    /**
     * Holds one form choice in package-private fields. Every setter except setValue returns this
     * for chaining, and parseList never creates an Options.
     */
    public static class Options implements Serializable {

        String label;
        String value;
        String hint;
        int width;
        int height;
        boolean selected;
        boolean checked;
        boolean required;
        boolean hidden;
        boolean enabled;
        String group;
        String name;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String getHint() {
            return hint;
        }

        public String getLabel() {
            return label;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public String getGroup() {
            return group;
        }

        public boolean isChecked() {
            return checked;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isSelected() {
            return selected;
        }

        public boolean isRequired() {
            return required;
        }

        public boolean isHidden() {
            return hidden;
        }

        public Options setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Returns void, so a chain must end before this call or make it as a separate statement.
         */
        public void setValue(String value) {
            this.value = value;
        }

        public Options setHint(String hint) {
            this.hint = hint;
            return this;
        }

        public Options setChecked(boolean checked) {
            this.checked = checked;
            return this;
        }

        public Options setLabel(String label) {
            this.label = label;
            return this;
        }

        public Options setWidth(int width) {
            this.width = width;
            return this;
        }

        public Options setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Options setSelected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public Options setRequired(boolean required) {
            this.required = required;
            return this;
        }

        public Options setHeight(int height) {
            this.height = height;
            return this;
        }

        public Options setGroup(String group) {
            this.group = group;
            return this;
        }

        public Options setHidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }
    }

}
