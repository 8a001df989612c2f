/*
 * Row holding a title, subtitle, count, list position and tag string, with setters that return
 * this so calls can be chained.
 */
package app.config;

public class ListRow {

    private String title;
    private String subtitle;
    private int count;
    /**
     * Stored as given; nothing here ties it to an actual list index.
     */
    private int position;
    /**
     * The field name is capitalized, and setTag's parameter differs from it only in case, so the
     * assignment needs no this.
     */
    private String Tag;

    public String getSubtitle() {
        return subtitle;
    }

    public int getCount() {
        return count;
    }

    public String getTitle() {
        return title;
    }

    public int getPosition() {
        return position;
    }

    public ListRow setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public ListRow setTag(String tag) {
        Tag = tag;
        return this;
    }

    public ListRow setCount(int count) {
        this.count = count;
        return this;
    }

    public ListRow setTitle(String title) {
        this.title = title;
        return this;
    }

    public ListRow setPosition(int position) {
        this.position = position;
        return this;
    }
}
