/*
 * Offers a choice among items from a JSON payload in a bottom sheet and submits the chosen one for
 * a transaction, polling until the server gives a result. buildSheet fills ItemListAdapter and the
 * texts from the payload and shows the sheet. The submit button calls submitTransaction, which
 * shows a shared loading dialog and posts to the payload's url. TransactionCallback then opens
 * TransactionDetailsActivity, follows a redirect, shows a toast, or resends after five seconds.
 * The progressDialog field is the shared in-flight flag: callbacks act only while it is non-null,
 * and dismissProgress clears it.
 */
package app.dialog;

import app.loading.LoadingDialog;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppManager;

import app.navigation.HttpRequester;
import app.navigation.ToastHelper;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import com.w38s.R;
import com.w38s.TransactionDetailsActivity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionSheet {
    final Activity activity;
    /**
     * Must hold items (each with id, name, description and price strings), title, and a button
     * object with order_negative and order_positive. The keys message, url and button.show_list
     * are read later, and their absence is handled.
     */
    private final JSONObject payload;
    private final int transactionId;
    /**
     * Created in buildSheet; the callback dismisses it on a final result, so buildSheet must run
     * before any submission.
     */
    BottomSheetDialog sheet;
    /**
     * Null means no submission is tracked. It is set on the first submit and cleared only by
     * dismissProgress.
     */
    LoadingDialog progressDialog;

    public TransactionSheet(Activity activity, int transactionId, JSONObject payload) {
        this.activity = activity;
        this.transactionId = transactionId;
        this.payload = payload;
    }

    /**
     * Throws JSONException if a required key is missing, before the sheet field is assigned, so no
     * sheet is shown.
     */
    public TransactionSheet buildSheet() throws JSONException {
        final View view = View.inflate(activity, R.layout.sheet_transaction, null);
        RecyclerView productList = view.findViewById(R.id.product_list);

        final ItemListAdapter adapter = new ItemListAdapter();
        productList.setLayoutManager(new LinearLayoutManager(activity));
        productList.setItemAnimator(new DefaultItemAnimator());
        productList.setAdapter(adapter);
        // A tap toggles selection through selectItem, so at most one item is selected at a time.
        adapter.setListener(adapter::selectItem);

        JSONArray items = payload.getJSONArray("items");
        for (int i=0; i<items.length(); i++) {
            JSONObject object = items.getJSONObject(i);
            ItemListAdapter.Item item = new ItemListAdapter.Item();
            item.setId(object.getString("id"));
            item.setName(object.getString("name"));
            item.setDescription(object.getString("description"));
            item.setPrice(object.getString("price"));
            adapter.addItem(item);
        }

        TextView mainTitle = view.findViewById(R.id.sheet_title);
        mainTitle.setText(payload.getString("title"));

        if (payload.has("message") && !payload.getString("message").isEmpty()) {
            TextView mainMessage = view.findViewById(R.id.sheet_message);
            // The message is rendered as HTML. On Android N and above the legacy mode flag is
            // passed; older versions use the one-argument form.
            mainMessage.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(payload.getString("message"), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(payload.getString("message")));
            mainMessage.setVisibility(View.VISIBLE);
        }

        MaterialButton btnRibbon = view.findViewById(R.id.btn_ribbon);
        btnRibbon.setText(payload.getJSONObject("button").getString("order_negative"));

        MaterialButton btnSubmit = view.findViewById(R.id.btn_submit);
        btnSubmit.setText(payload.getJSONObject("button").getString("order_positive"));

        sheet = new BottomSheetDialog(activity);
        sheet.setContentView(view);
        sheet.setOnShowListener(dialog -> {
            FrameLayout frameLayout = sheet.findViewById(R.id.design_bottom_sheet);
            if (frameLayout != null) {
                BottomSheetBehavior.from(frameLayout).setPeekHeight(view.getHeight());
            }
            btnRibbon.setOnClickListener(v -> sheet.dismiss());

            // The url is read when the sheet shows. If it is missing, a toast shows the parse
            // error and the submit button gets no click handler.
            try {
                final String url = payload.getString("url");
                btnSubmit.setOnClickListener(v -> {
                    // Submission needs a selected item; with none, an error toast asks the user to
                    // pick one.
                    ItemListAdapter.Item item = adapter.getSelectedItem();
                    if (item != null) {
                        submitTransaction(url, item);
                    }
                    else {
                        ToastHelper.make(activity, "Silakan pilih item terlebih dahulu!", Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                    }
                });
            }
            catch (JSONException e) {
                ToastHelper.make(activity, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            }
        });
        sheet.show();
        return this;
    }

    /**
     * True from the first submit until dismissProgress, even after a callback has dismissed the
     * dialog, because the callbacks dismiss it without clearing the field.
     */
    public boolean isProgressShowing() {
        return progressDialog != null;
    }

    /**
     * Called both from the submit button and from the five-second retry. The loading dialog is
     * therefore created once and shown only if not already visible, so each poll does not stack
     * another dialog.
     */
    final void submitTransaction(String url, ItemListAdapter.Item item) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                    .setMessage(activity.getString(R.string.prepare_ribbon_progress_message))
                    .setCancelable(false)
                    .build();
        }

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        final AppManager appManager = AppManager.getInstance(activity);
        Map<String, String> params = appManager.buildRequestParams();
        // The request is identified by the sheet's transaction id plus the chosen item id, added
        // to the standard parameters.
        params.put("transaction_id", String.valueOf(transactionId));
        params.put("id", item.getId());

        HttpRequester httpRequester = new HttpRequester(activity);
        // The callback carries url and item so that a pending result can resend exactly the same
        // request.
        httpRequester.request(url, params, new TransactionCallback(this, appManager, url, item));
    }

    /**
     * Nulling the field makes any response still in flight do nothing. This also stops the
     * polling, since a retry is scheduled only while progressDialog is non-null.
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public String getShowListText() {
        try {
            return payload.getJSONObject("button").getString("show_list");
        }
        catch (JSONException e) {
            // Fixed fallback label used when button.show_list is missing.
            return "TAMPILKAN DAFTAR";
        }
    }

    /**
     * Keeps a reference to the owning sheet so it can read and dismiss its dialogs when the
     * response arrives.
     */
    static class TransactionCallback implements HttpRequester.ResponseCallback {
        final TransactionSheet owner;
        final AppManager appManager;
        final String url;
        final ItemListAdapter.Item item;

        TransactionCallback(TransactionSheet owner, AppManager appManager, String url, ItemListAdapter.Item item) {
            this.owner = owner;
            this.appManager = appManager;
            this.url = url;
            this.item = item;
        }

        @Override
        public void onSuccess(String response) {
            try {
                JSONObject responseObject = new JSONObject(response);
                // On success the first matching result wins. A non-zero transaction_id opens the
                // details screen; otherwise a non-empty redirect_url goes to handleUrl; otherwise
                // a message array shows a toast; otherwise the request is retried. For example
                // {"success":true} with none of these keys retries after five seconds.
                if (responseObject.getBoolean("success")) {
                    String redirectUrl = responseObject.has("redirect_url") ? responseObject.getString("redirect_url") : "";
                    // On success, message is read as an array; in the failure branch it is read as
                    // a string.
                    JSONArray popupMessage = responseObject.has("message") ? responseObject.getJSONArray("message") : null;
                    int ribbonTransactionId = responseObject.has("transaction_id") ? responseObject.getInt("transaction_id") : 0;

                    if (owner.progressDialog != null) {
                        if (ribbonTransactionId != 0) {
                            owner.progressDialog.dismiss();
                            owner.sheet.dismiss();

                            Intent intent = new Intent(owner.activity, TransactionDetailsActivity.class);
                            intent.putExtra("id", ribbonTransactionId);
                            owner.activity.startActivity(intent);
                        }
                        else if (!redirectUrl.isEmpty()) {
                            owner.progressDialog.dismiss();
                            owner.sheet.dismiss();

                            appManager.handleUrl(redirectUrl);
                        }
                        else if (popupMessage != null) {
                            owner.progressDialog.dismiss();
                            owner.sheet.dismiss();

                            // Index 0 is the toast text, and index 1 is the toast type passed to
                            // ToastHelper.
                            ToastHelper.make(owner.activity, popupMessage.getString(0), Toast.LENGTH_SHORT, popupMessage.getInt(1)).show();
                        }
                        else {
                            // No result yet: send the same request again after five seconds
                            new Handler(Looper.getMainLooper()).postDelayed(() -> owner.activity.runOnUiThread(() ->
                                    owner.submitTransaction(url, item)), 5000);
                        }
                    }
                }
                else {
                    // On failure the top-level message string is required; if it is absent, the
                    // JSONException branch shows the parse error instead. The sheet stays open in
                    // both cases.
                    if (owner.progressDialog != null) {
                        owner.progressDialog.dismiss();
                        ToastHelper.make(owner.activity, responseObject.getString("message"), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                    }
                }
            }
            catch (JSONException e) {
                // Parse errors and missing keys end the attempt the same way, with the loading
                // dialog closed and the sheet left open.
                if (owner.progressDialog != null) {
                    owner.progressDialog.dismiss();
                    ToastHelper.make(owner.activity, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                }
            }
        }

        @Override
        public void onError(String error) {
            // Like onSuccess this acts only while the progress dialog is non-null.
            if (owner.progressDialog != null) {
                owner.progressDialog.dismiss();
                ToastHelper.make(owner.activity, error, Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            }
        }
    }

    /**
     * Raw-typed list adapter holding Item objects in insertion order. Selection state lives in the
     * items themselves.
     */
    static class ItemListAdapter extends RecyclerView.Adapter {
        ArrayList items = new ArrayList();
        OnItemClickListener listener;

        @Override
        public ItemListAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_button_layout, parent, false);
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder)holder, position);
        }

        /**
         * A selected item gets the primary color on its stroke, icon tint and divider, and shows
         * its description as HTML when it is non-empty. An unselected item uses the divider color
         * and hides the description area. Because views are recycled, both branches reset the
         * description text and visibility.
         */
        public void bindItem(ItemViewHolder holder, int position) {
            Item item = (Item)items.get(position);
            holder.nameView.setText(item.getName());
            holder.priceView.setText(item.getPrice());

            int color;
            MaterialCardView cardView = (MaterialCardView)holder.itemView;
            if (item.isSelected()) {
                color = holder.itemView.getContext().getResources().getColor(R.color.color_primary);
                cardView.setStrokeColor(color);
                if (item.getDescription() != null && !item.getDescription().isEmpty()) {
                    holder.descriptionView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(item.getDescription(), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(item.getDescription()));
                    holder.container.setVisibility(View.VISIBLE);
                }
                else {
                    holder.descriptionView.setText("");
                    holder.container.setVisibility(View.GONE);
                }
            }
            else {
                color = holder.itemView.getContext().getResources().getColor(R.color.color_divider);
                cardView.setStrokeColor(color);
                holder.descriptionView.setText("");
                holder.container.setVisibility(View.GONE);
            }

            holder.iconView.setImageTintList(ColorStateList.valueOf(color));
            holder.divider.setBackgroundColor(color);

            if (listener != null) {
                // The position is captured at bind time. No method here removes or reorders items,
                // so a captured position stays valid. buildSheet sets the listener before adding
                // any item, so every bound row gets a handler.
                holder.itemView.setOnClickListener(v -> listener.onItemClick(position));
            }
        }

        static class ItemViewHolder extends RecyclerView.ViewHolder {
            private final TextView nameView;
            private final TextView priceView;
            private final ImageView iconView;
            private final LinearLayout container;
            private final View divider;
            private final TextView descriptionView;

            ItemViewHolder(View itemView) {
                super(itemView);
                this.nameView = itemView.findViewById(R.id.item_name);
                this.priceView = itemView.findViewById(R.id.item_price);
                this.iconView = itemView.findViewById(R.id.item_selected_flag);
                this.container = itemView.findViewById(R.id.item_selected_layout);
                this.divider = itemView.findViewById(R.id.divider);
                this.descriptionView = itemView.findViewById(R.id.item_description);
            }
        }

        public void setListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        interface OnItemClickListener {
            void onItemClick(int position);
        }

        public void addItem(Item item) {
            items.add(item);
            // Notifies the new item at its index; for example after the third add this passes 2.
            notifyItemInserted(items.size() - 1);
        }

        public void selectItem(int position) {
            // Integer.MAX_VALUE marks no previous selection, since it never equals a valid
            // position.
            int oldPosition = Integer.MAX_VALUE;
            for (int i=0; i<items.size(); i++) {
                Item item = (Item) items.get(i);
                if (item.isSelected()) {
                    item.setSelected(false);
                    items.set(i, item);
                    notifyItemChanged(i);

                    oldPosition = i;
                }
            }

            // Tapping the selected item again deselects it; tapping another moves the selection.
            // Example: with item 2 selected, tapping 2 clears it, and since oldPosition 2 equals
            // position, nothing ends up selected. Tapping 1 instead clears 2, and since 2 differs
            // from 1, item 1 becomes selected.
            if (oldPosition != position) {
                Item item = (Item) items.get(position);
                item.setSelected(true);
                items.set(position, item);
                notifyItemChanged(position);
            }
        }

        /**
         * Returns the first selected item, or null when none is; the submit button treats null as
         * no choice made.
         */
        public Item getSelectedItem() {
            for (int i=0; i<items.size(); i++) {
                Item item = (Item) items.get(i);
                if (item.isSelected()) {
                    return item;
                }
            }
            return null;
        }

        /**
         * Mutable holder filled from the payload. selected starts false, so nothing is chosen
         * until the user taps.
         */
        static class Item {
            private String id;
            private String name;
            private String price;
            private boolean selected;
            private String description;

            public String getDescription() {
                return description;
            }

            public String getId() {
                return this.id;
            }

            public String getName() {
                return this.name;
            }

            public String getPrice() {
                return this.price;
            }

            public boolean isSelected() {
                return this.selected;
            }

            public void setDescription(String description) {
                this.description = description;
            }

            public void setId(String id) {
                this.id = id;
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setPrice(String price) {
                this.price = price;
            }

            public void setSelected(boolean selected) {
                this.selected = selected;
            }
        }
    }
}
