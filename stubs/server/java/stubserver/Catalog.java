/*
 * Server stand-in (stubs/server), not part of the app: the shop's catalogue. It loads
 * stubs/server/catalog.json (or the file that the system property "w38s.catalog" names) and hands
 * out products, providers, vouchers and the content pages in the shapes that the app's parsers read.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Catalog {
    final JSONObject data;

    Catalog(JSONObject data) {
        this.data = data;
    }

    static Catalog load() throws Exception {
        String path = System.getProperty("w38s.catalog", "stubs/server/catalog.json");
        return new Catalog(new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
    }

    static JSONObject o(Object... pairs) throws JSONException {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.put((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    static JSONArray a(Object... items) {
        return new JSONArray(Arrays.asList(items));
    }

    static String rupiah(long amount) {
        return "Rp " + String.format(Locale.ROOT, "%,d", amount).replace(',', '.');
    }

    JSONArray array(String key) {
        JSONArray array = data.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    JSONObject object(String key) {
        JSONObject object = data.optJSONObject(key);
        return object == null ? new JSONObject() : object;
    }

    /** The element of the array under key whose field reads as value, or null. */
    JSONObject find(String key, String field, Object value) {
        return find(array(key), field, value);
    }

    static JSONObject find(JSONArray array, String field, Object value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && item.optString(field).equals(String.valueOf(value))) {
                return item;
            }
        }
        return null;
    }

    JSONObject product(String id) {
        return find("products", "id", id);
    }

    JSONObject provider(int id) {
        return find("providers", "id", id);
    }

    /** A voucher as the app's PpobProduct reads it, with its provider and product filled in. */
    JSONObject voucher(int id) throws JSONException {
        JSONObject item = find("vouchers", "id", id);
        if (item == null) {
            return null;
        }
        JSONObject provider = provider(item.getInt("provider_id"));
        String productId = provider.getString("product");
        long price = item.getLong("price");
        JSONArray images = item.optJSONArray("images");
        int type = item.optInt("type", 0);
        return o("id", id, "product_id", productId, "code", productId, "provider_id", provider.getInt("id"),
                "provider", provider.getString("name"), "name", item.getString("name"), "price", price,
                "price_str", rupiah(price), "status", item.optInt("status", 1), "promo", "", "color", "", "type", type,
                "min_quantity", item.optInt("min_quantity", 1), "max_quantity", item.optInt("max_quantity", 1),
                "shipping", type == 0 ? 0 : 1, "weight", item.optInt("weight", 0), "url", "",
                "image", images != null ? images.getString(0) : "{base}/assets/" + productId + ".png",
                "secondary_number", "", "phone_checker_id", "",
                "description", "<p>" + item.getString("name") + " (" + provider.getString("name") + "), " + rupiah(price) + ".</p>");
    }

    JSONArray vouchers(String productId) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray all = array("vouchers");
        for (int i = 0; i < all.length(); i++) {
            JSONObject voucher = voucher(all.getJSONObject(i).getInt("id"));
            if (productId == null || voucher.getString("product_id").equals(productId)) {
                result.put(voucher);
            }
        }
        return result;
    }
}
