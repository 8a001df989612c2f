/*
 * Holds a province's id, name and list of PageInfo entries. getCities and getDistricts return the
 * same list.
 */
package app.config;

import java.util.ArrayList;

public class Province {

    private int id;
    private String name;
    private ArrayList<PageInfo> cities;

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

    public ArrayList<PageInfo> getCities() {
        return cities;
    }

    public void setCities(ArrayList<PageInfo> cities) {
        this.cities = cities;
    }

    /**
     * Returns the same list reference as getCities, not a copy.
     */
    public ArrayList<PageInfo> getDistricts() {
        return cities;
    }
}
