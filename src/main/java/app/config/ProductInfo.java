package app.config;

import org.json.JSONObject;

/**
 * Colours and an HTML message shown on a product's order card. Empty strings mean "not set".
 */
public class ProductInfo {

    public String backgroundColor = "", borderColor = "", textColor = "", message = "";

    /**
     * json must be non-null. Absent keys read as "", matching the field defaults.
     */
    public static ProductInfo fromJson(JSONObject json) {
        ProductInfo info = new ProductInfo();
        info.backgroundColor = json.optString("background_color");
        info.borderColor = json.optString("border_color");
        info.textColor = json.optString("text_color");
        info.message = json.optString("message");
        return info;
    }
}
