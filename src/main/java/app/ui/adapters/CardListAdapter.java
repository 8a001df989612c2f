/*
 * RecyclerView adapter that shows ToolbarAction entries as cards. Each card has an image loaded by
 * Picasso from the entry's getText value, a title from getTag and an optional subtitle from
 * getHint. Items are only appended, through addItem, which reports an insert at the end. A card
 * tap reports the bound position to the listener set with setOnCardClickListener, and nothing
 * happens while no listener is set.
 */
package app.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.AppManager;
import app.config.ToolbarAction;

import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import com.w38s.R;

public class CardListAdapter extends RecyclerView.Adapter {
    Activity activity;
    AppManager navigator;
    // Data
    private final ArrayList items;
    // Listener
    private OnCardClickListener itemClickListener;

    public CardListAdapter(Activity activity) {
        this.activity = activity;
        this.navigator = AppManager.getInstance(activity);
        items = new ArrayList();
    }

    public void addItem(ToolbarAction item) {
        items.add(item);
        // After the add, the new item sits at size minus one; adding a third item reports an
        // insert at index 2.
        notifyItemInserted(getItemCount() - 1);
    }

    public ToolbarAction getItem(int index) {
        return (ToolbarAction) items.get(index);
    }

    /**
     * The click lambda captures position as it was at bind time, so a tap reports that index.
     * getHint must return non-null, since isEmpty is called on it.
     */
    public void bindItem(CardViewHolder holder, int position) {
        ToolbarAction buttonConfig = (ToolbarAction) items.get(position);
        // Card visibility
        holder.card.setVisibility(View.VISIBLE);
        String iconPath = buttonConfig.getText();
        loadImage(holder.image, iconPath);
        holder.title.setText(buttonConfig.getTag());
        // Subtitle
        if (buttonConfig.getHint().isEmpty()) {
            // GONE removes the subtitle from the layout. The else branch has to set VISIBLE again
            // because a recycled holder may still be hidden from an earlier item.
            holder.subtitle.setVisibility(View.GONE);
        } else {
            holder.subtitle.setText(buttonConfig.getHint());
            holder.subtitle.setVisibility(View.VISIBLE);
        }

        holder.card.setOnClickListener((v) -> {
            if (itemClickListener != null) {
                itemClickListener.onCardClick(position);
            }
        });
    }

    @Override
    public CardListAdapter.CardViewHolder onCreateViewHolder(ViewGroup parent, int v) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row view itself.
        return new CardViewHolder(layoutInflater.inflate(R.layout.button_card_view, parent, false));
    }

    public void loadImage(ImageView image, String path) {
        RequestCreator requestCreator = Picasso.get().load(path);
        // If the load fails, the placeholder circle is shown. No image is set while the load is
        // still in progress.
        requestCreator.error(R.drawable.ic_placeholder_circle);
        requestCreator.into(image);
    }

    public void setOnCardClickListener(OnCardClickListener listener) {
        itemClickListener = listener;
    }

    // Listener
    public interface OnCardClickListener {
        void onCardClick(int position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CardViewHolder) holder, position);
    }

    // View Holder
    static class CardViewHolder extends RecyclerView.ViewHolder {
        // Views
        MaterialCardView card;
        ImageView image;
        TextView title;
        TextView subtitle;

        /**
         * Looks up the four child views once, so every later bind reuses them.
         */
        public CardViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.buttonCard);
            image = itemView.findViewById(R.id.cardIcon);
            title = itemView.findViewById(R.id.cardTitle);
            subtitle = itemView.findViewById(R.id.cardSubtitle);
        }
    }
}
