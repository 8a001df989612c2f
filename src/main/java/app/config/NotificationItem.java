/*
 * Stores one inbox notification as plain fields. Some getters return the same fields under other
 * names: getBody is the message, getSubtitle the date, isWarning the inverse of the read flag, and
 * isPending the feedback flag.
 */
package app.config;

/**
 * One notification of the inbox; the list adapter reads it through its own names: body is
 * the message, subtitle the date, and an unread item is drawn as a warning.
 */
public class NotificationItem {

    private int id;
    private String title;
    private String message;
    private String link;
    private String date;
    /**
     * Starts false, so a new item counts as a warning until setAlreadyRead(true) is called.
     */
    private boolean alreadyRead;
    private boolean feedback;
    private boolean forAdmin;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isAlreadyRead() {
        return alreadyRead;
    }

    public void setAlreadyRead(boolean alreadyRead) {
        this.alreadyRead = alreadyRead;
    }

    public void setFeedback(boolean feedback) {
        this.feedback = feedback;
    }

    public void setForAdmin(boolean forAdmin) {
        this.forAdmin = forAdmin;
    }

    /**
     * Returns the same string as getMessage, so setMessage changes both.
     */
    public String getBody() {
        return message;
    }

    public String getSubtitle() {
        return date;
    }

    /**
     * For example, alreadyRead false gives isWarning true; after setAlreadyRead(true) it gives
     * false.
     */
    public boolean isWarning() {
        return !alreadyRead;
    }

    /**
     * Returns the feedback flag exactly as setFeedback left it, false by default.
     */
    public boolean isPending() {
        return feedback;
    }
}
