/*
 * Serializable holder for one postal address: street, city, region, district, postal code, floor
 * and a free-text note. Setters store values as given, with no checks or trimming, so any string
 * that is never set stays null and the two int fields stay zero.
 */
package app.config;

import java.io.Serializable;

/**
 * Serializable works here because every field is a String or an int.
 */
public class Address implements Serializable {

    private String street;
    private String city;
    private int postalCode;
    private String region;
    private String district;
    private int floor;
    private String note;

    public String getRegion() {
        return region;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public String getNote() {
        return note;
    }

    public void setPostalCode(int postalCode) {
        this.postalCode = postalCode;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
