/*
 * RecyclerView adapter for CatalogEntry items shown as rows or tiles, each with an icon, a title
 * that may be colored, and an optional badge. The row layout comes from an override set through
 * setItemLayout, otherwise from layoutStyle. When an icon URL is given it is loaded with Picasso;
 * otherwise the drawable id from getType is shown. A tap goes to the listener when one is set, and
 * otherwise the entry's link is passed to AppManager.handleUrl.
 */
package app.ui.adapters;

import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.AppManager;
import app.config.CatalogEntry;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import com.w38s.R;

public class ItemListAdapter extends RecyclerView.Adapter {
    // Data
    private final ArrayList items;
    String layoutStyle;
    boolean forceDefaultColor;
    /**
     * Zero means not yet captured. The first bind copies the layout's own title color here so
     * later rows can restore it.
     */
    int defaultTextColor = 0;
    /**
     * -1 means no override layout. Once setItemLayout stores an id of 0 or more,
     * onCreateViewHolder uses it in place of the style-based layout.
     */
    int layoutResId = -1;
    int spanCount;
    // Listener
    private OnItemClickListener itemClickListener;

    public ItemListAdapter(String layoutStyle, int spanCount, boolean forceDefaultColor) {
        this.layoutStyle = layoutStyle;
        this.spanCount = spanCount;
        this.forceDefaultColor = forceDefaultColor;
        items = new ArrayList();
    }

    public void addItem(CatalogEntry item) {
        items.add(item);
        // Notifies an insert at the last index.
        notifyItemInserted(items.size() - 1);
    }

    public void bindItem(ItemViewHolder holder, int position) {
        CatalogEntry item = (CatalogEntry) items.get(position);
        if (!item.getIcon().isEmpty()) {
            RequestCreator requestCreator =
                    Picasso.get().load(item.getIcon())
                            .placeholder(R.drawable.launcher_icon_default);
            requestCreator.into(holder.image);
        } else {
            holder.image.setImageResource(item.getType());
        }

        holder.title.setText(item.getTitle());
        // On the very first bind no color has been applied to any title yet, so this reads the
        // color defined by the layout.
        if (defaultTextColor == 0) {
            defaultTextColor = holder.title.getCurrentTextColor();
        }
        // The entry's color is used only when it is non-empty and not forced off; Color.parseColor
        // throws IllegalArgumentException on strings it cannot parse. Otherwise the default color
        // is set explicitly, so a recycled row drops the previous entry's color.
        if (!item.getTextColor().isEmpty() && !forceDefaultColor) {
            holder.title.setTextColor(Color.parseColor(item.getTextColor()));
        } else {
            holder.title.setTextColor(defaultTextColor);
        }

        holder.subtitle.setText(item.getBadge());
        if (!item.getBadge().isEmpty()) {
            holder.subtitle.setVisibility(View.VISIBLE);
        } else {
            holder.subtitle.setVisibility(View.GONE);
        }
        // View tooltips need API 26 (O) or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            holder.itemView.setTooltipText(holder.title.getText());
        }

        holder.itemView.setOnClickListener((v) -> {
            if (itemClickListener != null) {
                // getAdapterPosition is read when the tap happens, while item is the entry
                // captured at bind time.
                itemClickListener.onItemClick(holder.getAdapterPosition(), item);
            } else {
                AppManager navigator = AppManager.getInstance(holder.itemView.getContext());
                navigator.handleUrl(item.getLink());
            }
        });
    }

    @Override
    public ItemListAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (layoutResId >= 0) {
            return new ItemViewHolder(layoutInflater.inflate(layoutResId, parent, false));
        }
        // Any style other than exactly "list" falls back to the vertical layout.
        int layoutId = layoutStyle.equals("list") ?
                R.layout.item_list_horizontal : R.layout.item_list_vertical;
        return new ItemViewHolder(layoutInflater.inflate(layoutId, parent, false));
    }

    public void setItemLayout(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    // Listener
    public interface OnItemClickListener {
        void onItemClick(int position, CatalogEntry item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    // View Holder
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        // Views
        ImageView image;
        TextView title;
        TextView subtitle;

        ItemViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.itemIcon);
            title = itemView.findViewById(R.id.itemTitle);
            subtitle = itemView.findViewById(R.id.itemSubtitle);
        }
    }
}
