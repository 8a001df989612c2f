/*
 * Handles the reply to the voucher request that VoucherRowHolder sends. After a 400 ms delay on
 * the looper of the thread that got the reply, it swaps the shimmer placeholder for the list,
 * parses the JSON, adds each voucher to the shortcut adapter and stores any descriptions in
 * settings. A false success flag, a JSON error or a request error hides the whole row.
 */
package app.home;

import app.config.PpobProduct;
import app.navigation.HttpRequester;
import app.ui.adapters.ShortcutAdapter;

import android.os.Handler;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class VoucherCallback implements HttpRequester.ResponseCallback {

   final VoucherRowHolder holder;
   final ShortcutAdapter adapter;

   VoucherCallback(VoucherRowHolder vh, ShortcutAdapter adp) {
      holder = vh;
      adapter = adp;
   }

   @Override
   public void onSuccess(String response) {
      (new Handler()).postDelayed(() -> {
         holder.recyclerView.setVisibility(View.VISIBLE);
         holder.shimmerLayout.stopShimmer();
         holder.shimmerLayout.setVisibility(View.GONE);

         try {
            JSONObject obj = new JSONObject(response);
            // Both the top-level success flag and the nested vouchers_by_id flag must be true; a
            // missing key throws JSONException, which also hides the row.
            if (!obj.getBoolean("success")) {
               holder.rootView.setVisibility(View.GONE);
               return;
            }

            if (!obj.getJSONObject("vouchers_by_id").getBoolean("success")) {
               holder.rootView.setVisibility(View.GONE);
               return;
            }

            JSONArray arr = obj
               .getJSONObject("vouchers_by_id")
               .getJSONArray("results");

            // Voucher descriptions keyed by voucher id
            final Map<String, String> map = new HashMap<>();
            for (int index = 0; index < arr.length(); ++index) {
               var vObj = arr.getJSONObject(index);

               // Items without a description are still added to the adapter and are only left out
               // of the map; a repeated id keeps the last description read.
               if (vObj.has("description")) {
                  String key = String.valueOf(
                     vObj.getInt("id")
                  );

                  String value = vObj.getString("description");
                  map.put(key, value);
               }

               adapter.addItem(
                  PpobProduct.fromJson(holder.host.activity, vObj)
               );
            }

            // Settings are updated only when at least one voucher had a description, so an
            // all-empty reply leaves the stored descriptions as they were.
            if (!map.isEmpty()) {
               holder.host.settings.setVoucherDescriptions(map);
            }
         } catch(JSONException e) {
            holder.rootView.setVisibility(View.GONE);
         }

      }, 400L);
   }

   @Override
   public void onError(String response) {
      // Runs at once rather than after the delay that onSuccess uses.
      holder.shimmerLayout.stopShimmer();
      holder.rootView.setVisibility(View.GONE);
   }
}
