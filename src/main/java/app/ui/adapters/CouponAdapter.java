/*
 * Shows coupons as CouponView rows, each with a title, a subtitle, an optional value and an action
 * button that appears only on highlighted coupons. Callers build CouponItem objects with its
 * chaining setters and append them with addItem. bindItem restyles every row from the item's
 * highlighted flag and wires the button to the OnCouponClickListener. The listener takes effect
 * only on rows bound after setClickListener is called.
 */
package app.ui.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.w38s.R;

import java.util.ArrayList;

import yyydjk.com.library.CouponView;

public class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.CouponViewHolder> {
    /**
     * Rows in display order. Positions passed to the click listener index into this list, and
     * getItem(position) returns the matching coupon.
     */
    ArrayList<CouponItem> items;
    OnCouponClickListener clickListener;

    static class CouponViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleText;
        private final TextView valueText;
        private final TextView subtitleText;
        private final MaterialButton actionButton;

        CouponViewHolder(View itemView) {
            super(itemView);
            this.titleText =
                    itemView.findViewById(
                            R.id.nameText
                    );
            this.valueText =
                    itemView.findViewById(
                            R.id.couponValueText
                    );
            this.subtitleText =
                    itemView.findViewById(
                            R.id.couponSubtitleText
                    );
            this.actionButton =
                    itemView.findViewById(
                            R.id.actionButton
                    );
        }
    }

    public CouponAdapter() {
        this.items = new ArrayList<>();
    }

    public void addItem(CouponItem item) {
        this.items.add(item);
        // Passes the index of the added row. For example, after adding the third
        // item it passes 2.
        notifyItemInserted(this.items.size() - 1);
    }

    public CouponItem getItem(int index) {
        return this.items.get(index);
    }

    public void bindItem(CouponAdapter.CouponViewHolder holder, int position) {
        CouponItem item =
                (CouponItem) this.items.get(position);

        CouponView couponView =
                (CouponView) holder.itemView;

        RecyclerView.LayoutParams layoutParams =
                (RecyclerView.LayoutParams) couponView.getLayoutParams();

        // The first row gets a top margin equal to its bottom margin so the list opens with the
        // gap between cards. Every other row resets the margin to 0, because recycled views may
        // still carry the first row's value.
        if (position == 0) {
            layoutParams.topMargin = layoutParams.bottomMargin;
        } else {
            layoutParams.topMargin = 0;
        }

        // A highlighted coupon shows the action button and draws its title, subtitle and value in
        // black on a white background resource.
        if(item.isHighlighted()) {
            couponView.setBackgroundResource(R.color.white);

            holder.actionButton.setVisibility(View.VISIBLE);

            holder.titleText.setTextColor(Color.BLACK);
            holder.subtitleText.setTextColor(Color.BLACK);
            holder.valueText.setTextColor(Color.BLACK);
        } else {
            // Coupons that are not highlighted get the gray2 background, a hidden button and gray
            // text. This branch sets every property the highlighted branch sets, so a recycled row
            // never keeps the other style.
            couponView.setBackgroundResource(R.color.gray2);

            holder.actionButton.setVisibility(View.GONE);

            holder.titleText.setTextColor(Color.GRAY);
            holder.subtitleText.setTextColor(Color.GRAY);
            holder.valueText.setTextColor(Color.GRAY);
        }

        // An empty value removes the value text from the layout. A value that is present makes it
        // visible again on a recycled row.
        holder.valueText.setVisibility(item.getValue().isEmpty() ? View.GONE : View.VISIBLE);
        // The titleText view is filled from getSubtitle(), and subtitleText from getTitle().
        holder.titleText.setText(item.getSubtitle());
        holder.subtitleText.setText(item.getTitle());
        holder.valueText.setText(item.getValue());

        // The button listener is attached only if one was set before this bind. It reads the
        // holder's adapter position when the tap happens rather than the position it was bound at,
        // so the index stays correct after rows are inserted above. When no listener is set, a
        // recycled button keeps whatever listener it had.
        if (this.clickListener != null) {
            holder.actionButton.setOnClickListener(v -> clickListener.onClick(holder.getAdapterPosition()));
        }
    }

    @Override
    public CouponViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CouponViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_coupon,
                        parent,
                        false
                )
        );
    }

    public void setClickListener(OnCouponClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(CouponViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public interface OnCouponClickListener {
        void onClick(int position);
    }

    /**
     * Data holder whose setters return this, so an item can be built in one chained expression,
     * such as new CouponItem().setTitle(t).setValue(v).setHighlighted(true). The value must be
     * non-null before binding, because bindItem calls isEmpty() on it.
     */
    public static class CouponItem {
        private String value;
        private String title;
        private String subtitle;
        private String note;
        private boolean highlighted;

        public String getValue() {
            return value;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getNote() {
            return note;
        }

        public boolean isHighlighted() {
            return this.highlighted;
        }

        public CouponItem setValue(String value) {
            this.value = value;
            return this;
        }

        public CouponItem setTitle(String title) {
            this.title = title;
            return this;
        }

        public CouponItem setHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
            return this;
        }

        public CouponItem setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public CouponItem setNote(String note) {
            this.note = note;
            return this;
        }
    }
}
