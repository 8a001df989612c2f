/*
 * Holds receipt fields set under generic names; several getters read them back under other names.
 * title is the customer name, subtitle the note, body the items, sn1 the payment label and sn2 the
 * payment. Because the object is serialized into an extra, every element of the raw body list must
 * also be Serializable.
 */
package app.config;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A receipt to share or print. It goes to the share screen as the "data" extra.
 */
public class Receipt implements Serializable {

    private String date;
    private String title;
    private String subtitle;
    /**
     * A raw ArrayList with no element type, so the compiler does not check what goes in.
     */
    private ArrayList body;
    private String sn1;
    private String sn2;
    private String sn3;
    private String footer;
    private String total;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setBody(ArrayList body) {
        this.body = body;
    }

    public void setSn1(String sn1) {
        this.sn1 = sn1;
    }

    public void setSn2(String sn2) {
        this.sn2 = sn2;
    }

    public void setSn3(String sn3) {
        this.sn3 = sn3;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getCustomerName() {
        return title;
    }

    public String getNote() {
        return subtitle;
    }

    /**
     * Returns the stored body list itself, so changes through it change the receipt.
     */
    public ArrayList getItems() {
        return body;
    }

    public String getPaymentLabel() {
        return sn1;
    }

    public String getPayment() {
        return sn2;
    }
}
