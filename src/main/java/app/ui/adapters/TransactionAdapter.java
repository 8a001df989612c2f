/*
 * Lists payment history entries (NavItem) as rows with a signed, colored amount, a reference line,
 * a title and a description. Entries are appended through addItem, and the static
 * TransactionHolder.bindTransaction reads the adapter's list by the holder's adapter position. In
 * bindTransaction, getTitle holds the charge, getIcon the payment, getLink the reference and
 * getBadge the row title.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.config.NavItem;

import com.w38s.R;

import java.util.ArrayList;

public class TransactionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ArrayList<NavItem> items = new ArrayList<>();

    public void addItem(NavItem item) {
        items.add(item);

        notifyItemInserted(items.size() - 1);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns TransactionHolder; the position
        // argument is not used.
        TransactionHolder.bindTransaction((TransactionHolder) holder, this);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.payment_history_row, parent, false);

        return new TransactionHolder(view);
    }

    static class TransactionHolder extends RecyclerView.ViewHolder {

        private final TextView title, amount, description, reference;

        TransactionHolder(@NonNull View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.history_title);
            amount = itemView.findViewById(R.id.amount);
            description = itemView.findViewById(R.id.detail);
            reference = itemView.findViewById(R.id.reference);
        }

        public static void bindTransaction(TransactionHolder holder, TransactionAdapter adapter) {
            Context c = holder.amount.getContext();

            NavItem item = adapter.items.get(holder.getAdapterPosition());

            String charge = item.getTitle();
            String payment = item.getIcon();
            String prefix;

            // An entry without charge but with a payment is shown as incoming
            if (charge.equals("0") && !payment.equals("0")) {
                prefix = "+" + payment;

                holder.amount.setText(prefix);
                holder.amount.setTextColor(c.getResources().getColor(R.color.colorPay));
            } else {
                prefix = "-" + charge;

                holder.amount.setText(prefix);
                holder.amount.setTextColor(c.getResources().getColor(R.color.colorAccent));
            }

            // The reference string resource is followed by ": " and the entry's link value.
            String s = c.getString(R.string.reference) + ": " + item.getLink();
            holder.reference.setText(s);
            holder.title.setText(item.getBadge());
            holder.description.setText(item.getDescription());
        }
    }
}
