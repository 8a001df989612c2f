/*
 * Mutable customer record with a name, contact details, a quantity and an active flag. The four
 * string setters return this so calls can be chained, as in new Customer().setName(n).setEmail(e).
 */
package app.config;

/**
 * Unlike most of the models here, it does not implement Serializable.
 */
public class Customer {

    private String name;
    private String email;
    private String phone;
    private String address;
    private int quantity;
    private boolean active;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getAddress() {
        return address;
    }

    public boolean isActive() {
        return active;
    }

    public Customer setName(String name) {
        this.name = name;
        return this;
    }

    public Customer setEmail(String email) {
        this.email = email;
        return this;
    }

    public Customer setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public Customer setAddress(String address) {
        this.address = address;
        return this;
    }
}
