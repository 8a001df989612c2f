/*
 * Mutable notice holder with a title, message text and an unread count; setters store values as
 * given.
 */
package app.config;

public class Notice {

    private String title;
    private String message;
    private int unreadCount;

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setUnreadCount(int count) {
        this.unreadCount = count;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
