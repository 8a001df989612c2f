/*
 * Shows a vertical list of cards, one per ToolbarAction, each with an image, a title, an optional
 * subtitle and an optional click action. Callers append rows with addItem or replace one with
 * setItem, and each call notifies RecyclerView so that only the touched row is rebound.
 * onBindViewHolder hands every row to bindItem, which picks the image source and the click
 * behaviour for each item. Taps on rows without a listener of their own reach whatever
 * OnCardClickListener setClickListener last stored.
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
import com.w38s.R;

import java.util.ArrayList;

public class CardListAdapter2 extends RecyclerView.Adapter<CardListAdapter2.CardViewHolder> {
    Activity activity;
    AppManager session;
    private OnCardClickListener clickListener;
    /**
     * Raw list that holds ToolbarAction objects only. getItem and bindItem cast each element back,
     * so any other element type fails with a ClassCastException when it is read.
     */
    private final ArrayList items;

    public static class CardViewHolder
            extends RecyclerView.ViewHolder {

        MaterialCardView cardView;
        ImageView imageView;
        TextView titleText;
        TextView subtitleText;

        public CardViewHolder(View itemView) {
            super(itemView);

            this.cardView =
                    itemView.findViewById(
                            R.id.cardView
                    );
            this.imageView =
                    itemView.findViewById(
                            R.id.imageView
                    );
            this.titleText =
                    itemView.findViewById(
                            R.id.titleText
                    );
            this.subtitleText =
                    itemView.findViewById(
                            R.id.subtitleText
                    );
        }
    }
    
    public CardListAdapter2(Activity activity) {
        this.activity = activity;
        this.session = AppManager.getInstance(this.activity);
        this.items = new ArrayList<>();
    }

    public void addItem(ToolbarAction item) {
        this.items.add(item);
        // Passes the index of the new row.
        notifyItemInserted(this.getItemCount() - 1);
    }

    public ToolbarAction getItem(int position) {
        return (ToolbarAction) this.items.get(position);
    }

    public void bindItem(CardViewHolder holder, final int position) {
        ToolbarAction item = (ToolbarAction) this.items.get(position);
        holder.cardView.setVisibility(View.VISIBLE);
        MaterialCardView cardView = (MaterialCardView) holder.itemView;
        RecyclerView.LayoutParams layoutParams =
                (RecyclerView.LayoutParams) cardView.getLayoutParams();
        // Only the first card gets a top margin, copied from its bottom margin, so the list opens
        // with the same gap that separates the cards. Every other row resets the margin to 0
        // because a recycled view may still carry the first row's value.
        if (position != 0) {
            layoutParams.topMargin = 0;
        } else {
            layoutParams.topMargin = layoutParams.bottomMargin;
        }
        // A nonzero getCount() is used as a drawable resource id and takes priority over
        // getIcon(). When neither is present, getText() is passed to loadImage and treated as an
        // image URL.
        if (item.getCount() != 0) {
            holder.imageView.setImageResource(item.getCount());
        } else if (item.getIcon() != null) {
            holder.imageView.setImageDrawable(item.getIcon());
        } else {
            this.loadImage(holder.imageView, item.getText());
        }
        holder.titleText.setText(item.getTag());
        // A null label and an empty label both hide the subtitle. A non-empty label makes it
        // visible again, because the recycled view may have hidden it for an earlier item.
        if (item.getLabel() == null || item.getLabel().isEmpty()) {
            holder.subtitleText.setVisibility(View.GONE);
        } else {
            holder.subtitleText.setText(item.getLabel());
            holder.subtitleText.setVisibility(View.VISIBLE);
        }
        // The item's own listener takes priority. Otherwise a row with a non-empty description
        // forwards the position it was bound at to the adapter listener, which is checked for null
        // only when the tap happens. Any other row has its listener cleared, so a recycled card
        // stops reacting to taps.
        if (item.getClickListener() != null) {
            holder.cardView.setOnClickListener(item.getClickListener());
        } else if (item.getDescription() != null && !item.getDescription().isEmpty()) {
            holder.cardView.setOnClickListener(view -> {
                if (this.clickListener != null) {
                    this.clickListener.onClick(position);
                }
            });
        } else {
            holder.cardView.setOnClickListener(null);
        }
    }

    @Override
    public CardListAdapter2.CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardListAdapter2.CardViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.iconless_card_item,
                        parent,
                        false
                )
        );
    }

    /**
     * Picasso loads the URL asynchronously and shows img_banner if the load fails.
     */
    public void loadImage(ImageView imageView, String url) {
        RequestCreator target = Picasso.get().load(url);
        target.error(R.drawable.img_banner);
        target.into(imageView);
    }

    public void setClickListener(OnCardClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * The position must already exist, because ArrayList.set throws IndexOutOfBoundsException
     * otherwise. Only that row is rebound.
     */
    public void setItem(
            int position,
            ToolbarAction item
    ) {
        items.set(position, item);
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public interface OnCardClickListener {
        void onClick(int position);
    }
}
