/*
 * Maps a user JSON object into a serializable account record, including a nested set of
 * verification flags read from its data object. fromJson reads every key with the throwing
 * JSONObject getters, so any missing or mistyped key aborts the parse with JSONException instead
 * of leaving a default. The remaining members are plain getters and setters.
 */
package app.config;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccount implements Serializable {

    private int id, totalTrx;

    /**
     * The numeric balance set from the balance key; the display form is kept separately in
     * balanceStr as sent.
     */
    private int balance;

    private String name, username, email, address, phone, regDate, gender, balanceStr;

    private String status, type;

    private VerificationFlags verification;

    /**
     * Reads every field in a fixed order, and all of them are required. The verification flags
     * come from the nested data object, so a user JSON without data fails even when the top-level
     * keys are complete. On any exception nothing is returned, and the half-filled object is
     * discarded.
     */
    public static UserAccount fromJson(JSONObject userJson) throws JSONException {
        UserAccount user = new UserAccount();
        user.setId(userJson.getInt("id"));
        user.setUsername(userJson.getString("username"));
        user.setName(userJson.getString("name"));
        user.setEmail(userJson.getString("email"));
        user.setGender(userJson.getString("gender"));
        user.setPhone(userJson.getString("phone"));
        user.setAddress(userJson.getString("address"));
        user.setBalance(userJson.getInt("balance"));
        user.setBalanceStr(userJson.getString("balance_str"));
        user.setStatus(userJson.getString("status"));
        user.setType(userJson.getString("type"));

        // The data object is required, and each of its six keys must hold the expected type; only
        // otp is read as a string, the rest as booleans.
        JSONObject dataJson = userJson.getJSONObject("data");
        VerificationFlags verification = new VerificationFlags();
        verification.setPhoneVerified(dataJson.getBoolean("phone_verified"));
        verification.setEmailVerified(dataJson.getBoolean("email_verified"));
        verification.setKtpVerified(dataJson.getBoolean("ktp_verified"));
        verification.setOtp(dataJson.getString("otp"));
        verification.setLoginNotify(dataJson.getBoolean("login_notify"));
        verification.setOrderVerifyPassword(dataJson.getBoolean("order_verify_password"));
        user.setVerification(verification);

        user.setTotalTrx(userJson.getInt("total_trx"));
        user.setRegDate(userJson.getString("reg_date"));
        return user;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAddress() {
        return address;
    }

    public String getBalanceStr() {
        return balanceStr;
    }

    /**
     * Null until fromJson or setVerification sets it.
     */
    public VerificationFlags getVerification() {
        return verification;
    }

    public String getEmail() {
        return email;
    }

    public String getGender() {
        return gender;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getRegDate() {
        return regDate;
    }

    public String getStatus() {
        return status;
    }

    public int getTotalTrx() {
        return totalTrx;
    }

    public String getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void setBalanceStr(String balanceStr) {
        this.balanceStr = balanceStr;
    }

    public void setVerification(VerificationFlags verification) {
        this.verification = verification;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTotalTrx(int totalTrx) {
        this.totalTrx = totalTrx;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Flags parsed from the data object of the user JSON. It is serializable, so it can be written
     * along with its enclosing UserAccount.
     */
    public static class VerificationFlags implements Serializable {

        /**
         * Kept as the raw string from the otp key, unlike the other entries, which are booleans.
         */
        private String otp;

        private boolean loginNotify, orderVerifyPassword;
        private boolean phoneVerified, emailVerified, ktpVerified;

        public String getOtp() {
            return otp;
        }

        public boolean isLoginNotify() {
            return loginNotify;
        }

        public boolean isOrderVerifyPassword() {
            return orderVerifyPassword;
        }

        public void setEmailVerified(boolean emailVerified) {
            this.emailVerified = emailVerified;
        }

        public void setKtpVerified(boolean ktpVerified) {
            this.ktpVerified = ktpVerified;
        }

        public void setLoginNotify(boolean loginNotify) {
            this.loginNotify = loginNotify;
        }

        public void setOtp(String otp) {
            this.otp = otp;
        }

        public void setOrderVerifyPassword(boolean orderVerifyPassword) {
            this.orderVerifyPassword = orderVerifyPassword;
        }

        public void setPhoneVerified(boolean phoneVerified) {
            this.phoneVerified = phoneVerified;
        }
    }
}
