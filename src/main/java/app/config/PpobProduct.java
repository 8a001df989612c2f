/*
 * Parses one voucher from a server JSON object in fromJson. After parsing, only the favorite flag
 * can change, through setFavorite. fromJson needs a Context because it asks AppManager whether the
 * voucher's id is in the local favorites. Some getters repeat others: getVoucherId returns the id,
 * and getFavorite gives the flag as 1 or 0.
 */
package app.config;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One voucher of a product (a denomination or an item for sale). It travels between screens as
 * the "productModel" extra, so it stays Serializable.
 */
public class PpobProduct implements Serializable {

    /**
     * After fromJson these default to 0 when their key is absent, except status, minQuantity and
     * maxQuantity, which default to 1.
     */
    private int id, providerId, price, status, type, minQuantity, maxQuantity, shipping, weight, sortOrder;

    private boolean favorite;

    private String productId, code, name, label, priceText, promo, imageUrl, number, color, url;

    /**
     * These two fields keep a difference between null and empty: a key that is present, even with
     * an empty string, gives a string, and an absent key gives null.
     */
    private String secondaryNumber, phoneCheckerId;

    /**
     * Optional keys fall back to 0 or "". The checker ids stay null when absent, which the checkout
     * reads as "no checker". The favorite flag comes from the local favorites table.
     */
    public static PpobProduct fromJson(Context context, JSONObject json) throws JSONException {
        PpobProduct product = new PpobProduct();
        // The only required key: getInt throws a JSONException when id is missing or not a number,
        // and the whole parse fails.
        product.id = json.getInt("id");
        product.productId = json.optString("product_id");
        // code falls back to productId. For example, {"id":5,"product_id":"A1"} gives code "A1",
        // and with neither key code is "".
        product.code = json.optString("code", product.productId);
        product.providerId = json.optInt("provider_id");
        product.name = json.optString("name");
        // The label is read from the "provider" key.
        product.label = json.optString("provider");
        product.price = json.optInt("price");
        product.priceText = json.optString("price_str");
        // Defaults to 1 rather than 0 when the key is absent.
        product.status = json.optInt("status", 1);
        product.promo = json.optString("promo");
        product.imageUrl = json.optString("image");
        product.number = json.optString("number");
        product.color = json.optString("color");
        product.url = json.optString("url");
        // Checks has before getString, so an absent key gives null instead of throwing.
        product.secondaryNumber = json.has("secondary_number") ? json.getString("secondary_number") : null;
        product.phoneCheckerId = json.has("phone_checker_id") ? json.getString("phone_checker_id") : null;
        product.type = json.optInt("type");
        // Both quantities default to 1, so a voucher without them has min 1 and max 1.
        product.minQuantity = json.optInt("min_quantity", 1);
        product.maxQuantity = json.optInt("max_quantity", 1);
        product.shipping = json.optInt("shipping");
        product.weight = json.optInt("weight");
        product.sortOrder = json.optInt("sort_order");
        // Runs after id is read, because the favorites lookup is keyed on that id.
        product.favorite = AppManager.getInstance(context).isFavorite(product.id);
        return product;
    }

    public int getId() {
        return id;
    }

    public int getVoucherId() {
        return id;
    }

    public String getProductId() {
        return productId;
    }

    public String getCode() {
        return code;
    }

    public int getProviderId() {
        return providerId;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public int getPrice() {
        return price;
    }

    public String getPriceText() {
        return priceText;
    }

    public int getStatus() {
        return status;
    }

    public String getPromo() {
        return promo;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * The favorite flag as 1 or 0.
     */
    public int getFavorite() {
        return favorite ? 1 : 0;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getNumber() {
        return number;
    }

    public String getColor() {
        return color;
    }

    public String getUrl() {
        return url;
    }

    public String getSecondaryNumber() {
        return secondaryNumber;
    }

    public String getPhoneCheckerId() {
        return phoneCheckerId;
    }

    public int getType() {
        return type;
    }

    public int getMinQuantity() {
        return minQuantity;
    }

    public int getMaxQuantity() {
        return maxQuantity;
    }

    public int getShipping() {
        return shipping;
    }

    public int getWeight() {
        return weight;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * Changes only this object; the favorites table is not written here.
     */
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
