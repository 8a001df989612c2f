package app.config;

/**
 * One review of a voucher; the review list reads the name as its title, the phone as
 * its subtitle, the message as its detail and the date as its status.
 */
public class Review {

    private boolean isUser;
    private String name;
    private String phone;
    private String message;
    private String date;

    public void setIsUser(boolean isUser) {
        this.isUser = isUser;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Always true, so every review reports success.
     */
    public boolean isSuccess() {
        return true;
    }

    /**
     * The list reads name as title, phone as subtitle, message as detail and date as status.
     */
    public String getTitle() {
        return name;
    }

    public String getSubtitle() {
        return phone;
    }

    public String getDetail() {
        return message;
    }

    public String getStatus() {
        return date;
    }
}
