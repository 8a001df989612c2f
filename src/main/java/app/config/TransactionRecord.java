package app.config;

/**
 * One recent purchase of a voucher, shown in the product's transaction list: the name
 * is its title, the phone its content, the customer id its description.
 */
public class TransactionRecord {

    private boolean isUser;
    private String name;
    private String phone;
    private String customerId;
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

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Returns the isUser flag.
     */
    public boolean isActive() {
        return isUser;
    }

    /**
     * The list reads name as title, phone as content and customerId as description.
     */
    public String getTitle() {
        return name;
    }

    public String getContent() {
        return phone;
    }

    public String getDescription() {
        return customerId;
    }
}
