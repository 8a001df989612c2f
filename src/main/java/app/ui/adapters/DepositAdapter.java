/*
 * Lists deposit invoices as cards. A null entry in the list becomes a row inflated from
 * select_card_item, and every Invoice becomes a card. getItemViewType picks the row type from
 * whether the entry is null, and onCreateViewHolder inflates the matching layout. onBindViewHolder
 * binds only DepositViewHolder rows, through the static DepositViewHolder.bind, which reads the
 * invoice at the holder's adapter position. Tapping a card opens DepositDetailsActivity with the
 * invoice id in the "id" extra.
 */
package app.ui.adapters;

import android.content.Intent;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.Invoice;
import androidx.core.content.ContextCompat;

import com.google.android.material.card.MaterialCardView;
import com.w38s.DepositDetailsActivity;
import com.w38s.R;

import java.util.ArrayList;

public class DepositAdapter
        extends RecyclerView.Adapter {

    /**
     * Holds Invoice objects. addItem(null) adds a row that uses the empty layout instead of a
     * card.
     */
    private final ArrayList items;

    public static class DepositViewHolder
            extends RecyclerView.ViewHolder {

        MaterialCardView cardView;
        TextView nameText;
        TextView dateText;
        TextView statusText;
        TextView amountText;

        public DepositViewHolder(View itemView) {
            super(itemView);
            this.cardView =
                    itemView.findViewById(
                            R.id.cardView
                    );
            this.nameText =
                    itemView.findViewById(
                            R.id.totalText
                    );
            this.dateText =
                    itemView.findViewById(
                            R.id.dateText
                    );
            this.statusText =
                    itemView.findViewById(
                            R.id.statusText
                    );
            this.amountText =
                    itemView.findViewById(
                            R.id.amountText
                    );
        }

        /**
         * Takes the adapter as a parameter and reads its private items list directly. It looks the
         * invoice up by getAdapterPosition(), which equals the position being bound while
         * onBindViewHolder runs.
         */
        public static void bind(
                DepositViewHolder holder,
                DepositAdapter adapter
        ) {
            final Invoice invoice =
                    (Invoice) adapter
                            .items
                            .get(holder.getAdapterPosition());
            // Ids and getters are paired as written: the view with id totalText gets
            // getAmountStr(), dateText gets getPayment(), and amountText gets getDate().
            holder.nameText.setText(invoice.getAmountStr());
            holder.dateText.setText(invoice.getPayment());
            final String status = invoice.getStatus();
            // The checks run in this order, so an invoice matching several flags gets the first
            // matching background. Refund and expired share one background, and any other status
            // falls back to ic_deposit_dark_2.
            if (invoice.isWaitingPayment()) {
                holder.statusText.setBackground(
                        ContextCompat.getDrawable(
                                holder.statusText.getContext(),
                                R.drawable.ic_deposit_2
                        )
                );
            } else if (invoice.isInProcess()) {
                holder.statusText.setBackground(
                        ContextCompat.getDrawable(
                                holder.statusText.getContext(),
                                R.drawable.ic_deposit_process
                        )
                );
            } else if (invoice.isSuccess()) {
                holder.statusText.setBackground(
                        ContextCompat.getDrawable(
                                holder.statusText.getContext(),
                                R.drawable.ic_deposit_success_2
                        )
                );
            } else if (invoice.isRefund() || invoice.isExpired()) {
                holder.statusText.setBackground(
                        ContextCompat.getDrawable(
                                holder.statusText.getContext(),
                                R.drawable.ic_deposit_refund_2
                        )
                );
            } else {
                holder.statusText.setBackground(
                        ContextCompat.getDrawable(
                                holder.statusText.getContext(),
                                R.drawable.ic_deposit_dark_2
                        )
                );
            }
            // A status longer than 2 characters gets a LengthFilter of 20, wrap_content width and
            // height, and dp_4 horizontal padding. A status of 2 characters or fewer keeps the
            // layout's own size and padding. The filter is installed before setText below, so
            // TextView applies it there and a 25-character status is shown as its first 20
            // characters.
            if (status.length() > 2) {
                holder.statusText.setFilters(
                        new InputFilter[]{new InputFilter.LengthFilter(20)}
                );
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.statusText.getLayoutParams();
                layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                int paddingHorizontal = holder.statusText
                        .getResources()
                        .getDimensionPixelOffset(
                                R.dimen.dp_4
                        );
                holder.statusText.setPadding(
                        paddingHorizontal,
                        0,
                        paddingHorizontal,
                        0
                );
            }
            holder.statusText.setText(status);
            holder.amountText.setText(invoice.getDate());
            // The listener captures the invoice from this bind and opens the details for that
            // invoice's id.
            holder.cardView.setOnClickListener(view -> {
                Intent intent =
                        new Intent(
                                holder.cardView.getContext(),
                                DepositDetailsActivity.class
                        );
                intent.putExtra(
                        "id",
                        invoice.getId()
                );
                holder.cardView.getContext().startActivity(
                        intent
                );
            });
        }
    }

    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 2;

    public DepositAdapter() {
        super();
        items = new ArrayList<>();
    }

    public void addItem(Invoice item) {
        items.add(item);
        // Passes the index of the inserted row.
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry maps to TYPE_HEADER. getItemCount counts it like any other row.
        if (items.get(position) == null) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(
            RecyclerView.ViewHolder holder,
            int position
    ) {
        // Rows created from a null entry hold no fields, so nothing is bound into them.
        if (holder instanceof DepositViewHolder) {
            DepositViewHolder.bind(
                    (DepositViewHolder) holder,
                    this
            );
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent,
            int viewType
    ) {
        LayoutInflater inflater =
                LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new EmptyViewHolder(
                    inflater.inflate(
                            R.layout.select_card_item,
                            parent,
                            false
                    )
            );
        } else {
            return new DepositViewHolder(
                    inflater.inflate(
                            R.layout.deposit_item2,
                            parent,
                            false
                    )
            );
        }
    }

    /**
     * Holder for rows created from a null entry. It keeps no view references because nothing is
     * bound into these rows.
     */
    static class EmptyViewHolder
            extends RecyclerView.ViewHolder {
        EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
