/*
 * Mutable navigation entry holding a link, an icon reference, a title, a description, badge text
 * and a position. Each value is stored exactly as given through void setters, with no checks.
 */
package app.config;

public class NavItem {

    private String link;
    private String icon;
    private String description;
    private String title;

    /**
     * Any int is accepted, and nothing here keeps positions unique or in range.
     */
    private int position;
    private String badge;

    public String getLink() {
        return link;
    }

    public String getIcon() {
        return icon;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public String getBadge() {
        return badge;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }
}
