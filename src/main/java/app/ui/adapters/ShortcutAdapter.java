/*
 * Adapter for a horizontal list of shortcut items built on OrderAdapter, which binds each item's
 * own content after this class sets its overlays. Position 0 shows a badge with the count. When
 * the count is above the threshold, the item at threshold - 1 shows a "more" button instead. That
 * button casts the stored click listener to OnMoreClickListener, so setListener must be used to
 * register it.
 */
package app.ui.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.w38s.R;

public class ShortcutAdapter extends OrderAdapter {

    /**
     * Number shown on the position 0 badge; also compared with threshold to decide whether a
     * "more" item is shown.
     */
    private int count = 0;
    /**
     * Example: with threshold 10, a count of 12 puts the "more" button on position 9, while a
     * count of 10 shows no "more" item.
     */
    private int threshold = 10;
    private LinearLayout.LayoutParams itemLayoutParams;

    public ShortcutAdapter(Activity activity) {
        super(activity);
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setItemWidth(int size) {
        // size is in pixels with wrap-content height. Until this is called, items keep the layout
        // params from inflation.
        itemLayoutParams = new LinearLayout.LayoutParams(size, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setListener(OnMoreClickListener clickListener) {
        super.setClickListener(clickListener);
    }

    public void setThreshold(int counter) {
        this.threshold = counter;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Applied on every bind, so items created before setItemWidth also get the width once they
        // are rebound.
        if (itemLayoutParams != null) {
            ((ShortcutViewHolder) holder).contentLayout.setLayoutParams(itemLayoutParams);
        }

        // A view holder rebound at position 0 keeps its badge; every branch sets both badge and
        // more layouts, so a recycled view holder shows only the overlay for its position.
        if (position == 0) {
            ((ShortcutViewHolder) holder).countText.setText(String.valueOf(count));
            ((ShortcutViewHolder) holder).badgeLayout.setVisibility(View.VISIBLE);
            ((ShortcutViewHolder) holder).moreLayout.setVisibility(View.GONE);
        } else if (count > threshold && position == threshold - 1) {
            ((ShortcutViewHolder) holder).badgeLayout.setVisibility(View.GONE);
            ((ShortcutViewHolder) holder).moreButton.setColorFilter(Color.WHITE);
            ((ShortcutViewHolder) holder).moreButton.setOnClickListener(view -> ((OnMoreClickListener) getClickListener()).onMoreClick(position));
            ((ShortcutViewHolder) holder).moreLayout.setVisibility(View.VISIBLE);
        } else {
            ((ShortcutViewHolder) holder).badgeLayout.setVisibility(View.GONE);
            ((ShortcutViewHolder) holder).moreLayout.setVisibility(View.GONE);
        }

        // The base binding runs after the overlays are set.
        super.onBindViewHolder(holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_shortcut, parent, false);
        return new ShortcutViewHolder(itemView);
    }

    /**
     * Looks up the badge, count, content and "more" views once, when the item view is created.
     */
    static class ShortcutViewHolder extends OrderViewHolder {

        LinearLayout badgeLayout;
        TextView countText;

        LinearLayout contentLayout;
        LinearLayout moreLayout;
        FloatingActionButton moreButton;

        ShortcutViewHolder(View view) {
            super(view);
            badgeLayout = view.findViewById(R.id.badge_layout);
            countText = view.findViewById(R.id.count);

            contentLayout = view.findViewById(R.id.content);
            moreLayout = view.findViewById(R.id.more);
            moreButton = view.findViewById(R.id.more_button);
        }
    }

    /**
     * Extends the base click listener so it can be stored with setClickListener. The position
     * passed in is always threshold - 1.
     */
    public interface OnMoreClickListener extends OrderAdapter.ItemClickListener {
        void onMoreClick(int position);
    }
}
