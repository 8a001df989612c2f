/*
 * Holds one payment method as plain fields set one by one. Two getters repeat others under a
 * second name: getCode returns the id and isActive returns the enabled flag. Every field but
 * enabled starts at Java's default.
 */
package app.config;

/**
 * A payment method of the checkout or the deposit form. A method is enabled unless the server
 * says otherwise.
 */
public class PaymentMethod {

    private String id;
    private String name;
    private String template;
    private int rate;
    private int round;
    /**
     * min and max are 0 until set. Nothing here checks that min stays at or below max.
     */
    private int min;
    private int max;
    private boolean confirmButton;
    /**
     * Starts true, so a method built without setEnabled reports both isEnabled and isActive as
     * true.
     */
    private boolean enabled = true;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setRound(int round) {
        this.round = round;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setConfirmButton(boolean confirmButton) {
        this.confirmButton = confirmButton;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The same value as getId, so setId changes both.
     */
    public String getCode() {
        return id;
    }

    /**
     * The same flag as isEnabled. For example, after setEnabled(false) both return false.
     */
    public boolean isActive() {
        return enabled;
    }
}
