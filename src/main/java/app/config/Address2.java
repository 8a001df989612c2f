/*
 * Holds one shipping address as plain fields with getters and setters, with no checks or
 * formatting. Its fields match the columns of the shipping_address table that
 * AddressDatabaseHelper creates, so one object maps to one row.
 */
package app.config;

import java.io.Serializable;

/**
 * A shipping address; held by the Serializable Transaction.
 */
public class Address2 implements Serializable {

    /**
     * An int that is 0 until setId is called, so an address that was never given an id reads as 0.
     */
    private int id;
    private String name;
    private String phone;
    /**
     * The province id and name are separate fields. Nothing keeps them in step, so a caller that
     * changes one must also set the other.
     */
    private int provinceId;
    private String province;
    private int cityId;
    /**
     * The city id and name are paired the same way as the province fields and are also set
     * independently.
     */
    private String city;
    private String postalCode;
    private String address;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getProvinceId() {
        return provinceId;
    }

    public void setProvinceId(int provinceId) {
        this.provinceId = provinceId;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
