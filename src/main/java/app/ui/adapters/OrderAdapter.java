/*
 * Lists orderable products in one row layout that contains both a list section and a grid section.
 * Each row can show a Picasso-loaded image, a closed badge, an action button whose label depends
 * on the product, and a favourite marker. Products are kept in allItems, which holds everything
 * added, and visibleItems, which holds what the RecyclerView shows. addItem, removeItem and
 * insertItem keep the two lists in step, and getFilter replaces visibleItems with a matching
 * subset. Display settings are read from AppManager when the adapter is built. Clicks are reported
 * through ItemClickListener as positions in visibleItems, which getItem turns back into products.
 */
package app.ui.adapters;

import androidx.core.content.ContextCompat;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.R;
import app.config.AppManager;
import app.config.CatalogEntry;
import app.config.PpobProduct;
import app.navigation.AddressDatabaseHelper;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

public class OrderAdapter extends RecyclerView.Adapter implements Filterable {

    private final Activity activity;
    private final AppManager settings;
    /**
     * Opened lazily by bindItem on the first bind, and again whenever it is found closed.
     */
    SQLiteDatabase database;
    private boolean showImages;

    /**
     * Every product added, in insertion order. The filter also rewrites it without duplicate ids.
     */
    private ArrayList allItems;
    /**
     * The rows on screen. After a filter it is a separate list, so its indexes can differ from
     * allItems.
     */
    private ArrayList visibleItems;
    boolean compact;
    /**
     * Only the value "grid" shows the grid section; any other value shows the list section.
     */
    private String viewMode;
    private ItemClickListener clickListener;
    private ChangeListener changeListener;

    /**
     * Built once from the first measured image width and then shared by every grid row.
     */
    private LinearLayout.LayoutParams gridParams;

    private boolean enabled;

    public OrderAdapter(Activity activity) {
        allItems = new ArrayList<>();
        visibleItems = new ArrayList<>();
        enabled = false;

        this.activity = activity;
        settings = AppManager.getInstance(activity);
        showImages = settings.shouldShowProductImage();
        // With images turned off, the list mode is forced whatever layout the settings hold.
        if (showImages) viewMode = settings.getProductLayout();
        else viewMode = "list";
        // selectedPosition starts at -1, the same value that clearItems resets it to.
        selectedPosition = -1;
        compact = settings.isSpecialHost();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        // list_product holds both the list and the grid sections, and bindItem toggles which one
        // is visible.
        return new OrderViewHolder(mInflater.inflate(R.layout.list_product, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        bindItem((OrderViewHolder) holder, position);
    }

    public void bindItem(final OrderViewHolder holder, final int position) {
        if (database == null || !database.isOpen()) {
            AddressDatabaseHelper dbHelper = new AddressDatabaseHelper(activity);
            database = dbHelper.getReadableDatabase();
        }

        final PpobProduct product = (PpobProduct) visibleItems.get(position);
        if(viewMode.equals("grid")) {
            // On the first grid bind the width is not yet measured, so a runnable is posted to run
            // after layout. It makes the image container's height equal to its width, for example
            // a 180px-wide container becomes 180px tall. Rows bound before that runnable runs each
            // post their own, and later binds reuse the stored params.
            if (gridParams == null)
                holder.productCard.post(() -> {
                    gridParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            holder.productImageLayout.getWidth());
                    holder.productImageLayout.setLayoutParams(gridParams);
                });
            else holder.productImageLayout.setLayoutParams(gridParams);
            holder.productGrid.setVisibility(View.VISIBLE);
            holder.productList.setVisibility(View.GONE);
        }else {
            holder.productList.setVisibility(View.VISIBLE);
            holder.productGrid.setVisibility(View.GONE);
        }

        // Status 1 is open. Any other value gets the closed badge and greyed title and price.
        if (product.getStatus() ==1){
            holder.listStatus.setVisibility(View.GONE);
            holder.gridStatus.setVisibility(View.GONE);
            // These restore the colours captured in the holder, so a recycled row that last showed
            // a closed product gets its normal text colours back.
            holder.listTitle.setTextColor(holder.listTitleColors);
            holder.listPrice.setTextColor(holder.listPriceColors);
        }
        else {
            holder.listStatus.setBackgroundResource(R.drawable.bg_order_status_closed);
            holder.gridStatus.setBackgroundResource(R.drawable.bg_order_status_closed_grid);
            holder.listStatus.setText(R.string.menu_closed);
            holder.gridStatus.setText(R.string.menu_closed);
            holder.listStatus.setVisibility(View.VISIBLE);
            holder.gridStatus.setVisibility(View.VISIBLE);
            holder.listTitle.setTextColor(Color.parseColor("#bbbbbb"));
            holder.listPrice.setTextColor(Color.parseColor("#bbbbbb"));
        }

        // The checks run in order and the first match wins: product-id prefixes are tested first,
        // then lowercased name prefixes. For example, an id starting with "sewa" gets the rental
        // label even if the name starts with "Bayar".
        if (product.getProductId().startsWith("rental") || product.getProductId().startsWith("sewa")) {
            holder.btnOrderList.setText(R.string.text_rental);
            holder.btnOrderGridView.setText(R.string.text_rental);
        } else if (product.getProductId().startsWith("donasi")) {
            holder.btnOrderList.setText(R.string.text_donation);
            holder.btnOrderGridView.setText(R.string.text_donation);
        } else if (product.getName().toLowerCase().startsWith("cek")) {
            holder.btnOrderList.setText(R.string.text_check);
            holder.btnOrderGridView.setText(R.string.text_check);
        } else if (product.getName().toLowerCase().startsWith("bayar")) {
            holder.btnOrderList.setText(R.string.text_pay);
            holder.btnOrderGridView.setText(R.string.text_pay);
        } else {
            holder.btnOrderList.setText(R.string.text_order);
            holder.btnOrderGridView.setText(R.string.text_order);
        }

        // The holder keeps its Picasso target so it is not collected, and cancels the previous one
        // so a recycled holder does not receive a late bitmap meant for an earlier product. The
        // placeholder is set first so an old image is never left showing while the load runs.
        if (showImages) {
            holder.listImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.bg_order_image_placeholder));
            holder.gridImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.bg_order_image_placeholder));
            holder.listImage.setVisibility(View.VISIBLE);
            holder.gridImage.setVisibility(View.VISIBLE);

            String imageUrl = product.getImageUrl();
            if (holder.imageTarget != null) Picasso.get().cancelRequest(holder.imageTarget);
            holder.imageTarget = new Target() {
                        @Override
                        public void onPrepareLoad(Drawable d) {

                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable d) {
                            holder.listImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.bg_order_image_error));
                            holder.gridImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.bg_order_image_error));
                        }

                        @Override
                        public void onBitmapLoaded(Bitmap b, Picasso.LoadedFrom f) {
                            holder.listImage.setImageBitmap(b);
                            holder.gridImage.setImageBitmap(b);
                        }
                    };
            Picasso.get().load(imageUrl).into(holder.imageTarget);

            // With images, the grid's icon button appears only for open products and the grid's
            // text button is hidden. Without images, the text button takes that role and the icon
            // button is hidden.
            if (product.getStatus() == 1) holder.btnOrderGrid.setVisibility(View.VISIBLE);
            else
                holder.btnOrderGrid.setVisibility(View.GONE);
            holder.btnOrderGridView.setVisibility(View.GONE);
        } else {
            holder.listImage.setVisibility(View.GONE);
            holder.gridImage.setVisibility(View.GONE);
            holder.btnOrderGrid.setVisibility(View.GONE);
            if (product.getStatus() == 1)
                holder.btnOrderGridView.setVisibility(View.VISIBLE);
            else
                holder.btnOrderGridView.setVisibility(View.GONE);
        }

        // Only this exact host string raises both title limits to five lines; other hosts keep the
        // layout's limit.
        if (settings.getHost2().equals("merchant.example")){
            holder.listTitle.setMaxLines(5);
            holder.gridTitle.setMaxLines(5);
        }

        holder.listNumber.setText(product.getNumber());
        // The provider title is looked up on every bind. When no entry is found, the text is set
        // to empty so a recycled row does not show the previous product's provider.
        CatalogEntry brand = settings.getProductById(product.getProductId());
        if (brand != null)
            holder.provider.setText(brand.getTitle());
        else
            holder.provider.setText("");
        holder.listTitle.setText(product.getName());
        holder.listPrice.setText(product.getPriceText());
        holder.gridNumber.setText(product.getNumber());
        holder.gridTitle.setText(product.getName());
        holder.gridPrice.setText(product.getPriceText());
        // getFavorite is numeric here, and any non-zero value counts as a favourite.
        if (product.getFavorite() != 0) {
            holder.listFavorite.setVisibility(View.VISIBLE);
            holder.gridFavorite.setVisibility(View.VISIBLE);
        } else {
            holder.listFavorite.setVisibility(View.GONE);
            holder.gridFavorite.setVisibility(View.GONE);
        }

        // setTooltipText exists only from API 26 (Android O), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            holder.productCard.setTooltipText(product.getName());

        // Listeners are set or cleared only when a click listener is registered. Without one, any
        // handlers already on a recycled holder stay in place. The card click and the action buttons
        // ask the holder for its position when clicked.
        if (clickListener != null) {
            if (product.getStatus() == 1) {
                holder.productCard.setOnClickListener(view -> clickListener.onItemClick(holder.getAdapterPosition()));
                holder.btnOrderList.setOnClickListener(view -> clickListener.onActionClick(holder.getAdapterPosition()));
                holder.btnOrderGrid.setOnClickListener(view -> clickListener.onActionClick(holder.getAdapterPosition()));
                holder.btnOrderGridView.setOnClickListener(view -> clickListener.onActionClick(holder.getAdapterPosition()));
            } else {
                holder.productCard.setOnClickListener(null);
                holder.btnOrderList.setOnClickListener(null);
                holder.btnOrderGrid.setOnClickListener(null);
                holder.btnOrderGridView.setOnClickListener(null);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from visibleItems, so it shrinks while a filter is active.
        return visibleItems.size();
    }

    public void addItem(PpobProduct item) {
        allItems.add(item);
        visibleItems.add(item);
        // This runs after the add, so the size already counts the new item and the index passed is
        // one less than it. For example, a first item is notified at index 0.
        notifyItemInserted(getItemCount() - 1);
    }

    public void clearItems() {
        // When the visible list is already empty, neither list is cleared and nothing is notified;
        // selectedPosition is reset either way.
        if (getItemCount() != 0) {
            allItems.clear();
            visibleItems.clear();
            notifyDataSetChanged();
        }
        selectedPosition = -1;
    }

    public PpobProduct getItem(int pos) {
        // pos is an index into visibleItems, such as a position reported by ItemClickListener.
        PpobProduct item = (PpobProduct) visibleItems.get(pos);
        return item;
    }

    /**
     * Positions refer to visibleItems. While a filter is active the same index in allItems can be
     * a different product, so the product itself is removed from allItems. The range
     * notify makes shifted rows rebind, because their click lambdas hold stale positions.
     */
    public void removeItem(int pos) {
        allItems.remove(visibleItems.remove(pos));
        notifyItemRemoved(pos);
        // Example: removing position 1 from four rows notifies the removal at 1, then a change
        // starting at 1 with a count of three, the new list size.
        notifyItemRangeChanged(pos, visibleItems.size());
    }

    /**
     * Same index mismatch as removeItem. The item goes into allItems before the visible item that
     * follows it, or at the end when there is none.
     */
    public void insertItem(int pos, PpobProduct item) {
        visibleItems.add(pos, item);
        // Example: with visible [A, C] and all [A, B, C], inserting X at 1 gives visible [A, X,
        // C]. The next visible item, C, sits at index 2 in allItems, so allItems becomes [A, B, X,
        // C]. If that neighbour is not found, indexOf returns -1 and X is appended instead.
        int fullPos = pos + 1 < visibleItems.size() ? allItems.indexOf(visibleItems.get(pos + 1)) : allItems.size();
        allItems.add(fullPos < 0 ? allItems.size() : fullPos, item);
        notifyItemInserted(pos);
    }

    public void setClickListener(ItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setChangeListener(ChangeListener listener) {
        this.changeListener = listener;
    }

    public ItemClickListener getClickListener() {
        return clickListener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setShowImages(boolean mode) {
        // viewMode is recomputed the same way as in the constructor, and the full notify rebinds
        // every row. gridParams is kept, so switching back to grid reuses the height measured
        // earlier.
        if (mode) viewMode = settings.getProductLayout();
        else viewMode = "list";
        showImages = mode;
        notifyDataSetChanged();
    }

    int selectedPosition;

    /**
     * Holds the views for both the list and the grid sections of one row; bindItem fills both sets
     * and shows one of them.
     */
    public static class OrderViewHolder extends RecyclerView.ViewHolder {

        MaterialCardView productCard;
        LinearLayout productGrid;
        RelativeLayout productList, productImageLayout;
        ImageView listImage, gridImage, listFavorite, gridFavorite;
        TextView listTitle, listNumber, provider, listPrice;
        TextView gridTitle, gridNumber, gridPrice;
        MaterialButton btnOrderList, btnOrderGridView;
        ImageButton btnOrderGrid, btnOrderListView;
        TextView listStatus, gridStatus;
        ColorStateList listTitleColors, listPriceColors;
        Target imageTarget;

        OrderViewHolder(View v) {
            super(v);
            productCard = v.findViewById(R.id.product);
            productGrid = v.findViewById(R.id.ll_product_grid);
            productList = v.findViewById(R.id.ll_product_list);
            productImageLayout = v.findViewById(R.id.rl_product_image);
            listImage = v.findViewById(R.id.iv_product_list);
            gridImage = v.findViewById(R.id.iv_product_grid);
            listFavorite = v.findViewById(R.id.iv_favorite_list);
            gridFavorite = v.findViewById(R.id.iv_favorite_grid);
            listTitle = v.findViewById(R.id.tv_product_title_list);
            listNumber = v.findViewById(R.id.tv_product_number_list);
            provider = v.findViewById(R.id.tv_product_provider);
            listPrice = v.findViewById(R.id.texprice);
            gridTitle = v.findViewById(R.id.tv_product_title_grid);
            gridNumber = v.findViewById(R.id.tv_product_number_grid);
            gridPrice = v.findViewById(R.id.tv_product_price_grid);
            btnOrderList = v.findViewById(R.id.btn_order_list);
            btnOrderGrid = v.findViewById(R.id.btn_order_grid);
            btnOrderGridView = v.findViewById(R.id.btn_order_gridView);
            btnOrderListView = v.findViewById(R.id.btn_order_listView);
            listStatus = v.findViewById(R.id.texpromo);
            gridStatus = v.findViewById(R.id.tv_order_status_grid);
            // These are captured at creation, before any bind greys them, so bindItem can restore
            // them for open products.
            listTitleColors = listTitle.getTextColors();
            listPriceColors = listPrice.getTextColors();
        }
    }

    @Override
    public Filter getFilter() {
        // The filter first rewrites allItems with duplicate ids removed, keeping the first
        // occurrence. It then matches by case-insensitive name substring. An empty query publishes
        // a copy of allItems, so the two fields never share one list.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                ArrayList filteredList = new ArrayList();
                String query = charSequence.toString();

                // drop entries with duplicate ids
                ArrayList tmpArray = new ArrayList();
                List<String> ids = new ArrayList<>();
                // Ids are compared as strings. Example: ids 5, 7, 5 leave the first 5 and the 7,
                // in that order.
                for (int i = 0; i < allItems.size(); i++) if (!ids.contains(String.valueOf(((PpobProduct) allItems.get(i)).getId()))) {
                    ids.add(String.valueOf(((PpobProduct) allItems.get(i)).getId()));
                    tmpArray.add(allItems.get(i));
                }
                allItems = tmpArray;

                if (query.isEmpty()) filteredList = new ArrayList(allItems);
                else for (PpobProduct item : (ArrayList<PpobProduct>) allItems)
                    if (item.getName().toLowerCase().contains(query.toLowerCase())) filteredList.add(item);

                FilterResults results = new FilterResults();
                results.values = filteredList;
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Filter delivers results on the main thread, and the whole list is replaced
                // before the full notify, so positions handed out earlier refer to the old list.
                visibleItems = (ArrayList) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * onItemClick comes from the card and onActionClick from the order buttons. Both pass the
     * holder's adapter position as read at click time.
     */
    public interface ItemClickListener {
        void onItemClick(int pos);

        void onActionClick(int pos);
    }

    /**
     * It declares no methods; setChangeListener only stores it.
     */
    public interface ChangeListener {
    }

}
