/*
 * Mutable session record: an active flag, the signed-in user's Profile, three long time values and
 * an item list. The nested Profile collects contact data, a token, a photo URL and per-weekday
 * strings, all filled through setters with no validation. Nothing here ties the times together or
 * checks the flag against them.
 */
package app.config;

import java.util.ArrayList;

public class Session {

    /**
     * A static nested class, so a Profile can be built without a Session and attached later
     * through setUser.
     */
    public static class Profile {
        private String name;
        private String email;
        private String phone;
        private String address;
        private String city;
        private String token;
        private String photoUrl;

        public void setToken(String token) {
            this.token = token;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setPhotoUrl(String photoUrl) {
            this.photoUrl = photoUrl;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        // Deposit opening hours per weekday, as the deposit terms give them.
        private String sunday, monday, tuesday, wednesday, thursday, friday, saturday;

        public void setSunday(String sunday) {
            this.sunday = sunday;
        }

        public void setMonday(String monday) {
            this.monday = monday;
        }

        public void setTuesday(String tuesday) {
            this.tuesday = tuesday;
        }

        public void setWednesday(String wednesday) {
            this.wednesday = wednesday;
        }

        public void setThursday(String thursday) {
            this.thursday = thursday;
        }

        public void setFriday(String friday) {
            this.friday = friday;
        }

        public void setSaturday(String saturday) {
            this.saturday = saturday;
        }
    }

    /**
     * Changed only by setActive; it is not computed from startTime or endTime.
     */
    private boolean active;

    /**
     * Null until setUser is called.
     */
    private Profile user;
    /**
     * Raw long values with no unit conversion; nothing enforces that startTime comes before
     * endTime.
     */
    private long endTime;
    private long startTime;
    private long updatedAt;
    /**
     * A raw list, whose element type is whatever the caller stores.
     */
    private ArrayList items;

    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public ArrayList getItems() {
        return items;
    }

    public boolean isActive() {
        return active;
    }

    // Setters
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Stores the given Profile reference itself, so later changes to that Profile show through
     * this Session.
     */
    public void setUser(Profile user) {
        this.user = user;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }
}
