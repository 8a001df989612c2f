/*
 * Shows a list of Transaction records as rows with an optional rounded thumbnail, several text
 * fields and a status badge whose background and shape follow the record's status. Records are
 * appended one at a time through addItem, which reports each as a single insertion.
 * onCreateViewHolder inflates the row layout, and onBindViewHolder hands the holder and the
 * adapter to the static BadgeHolder.bindBadge, which reads the adapter's list, image flag and
 * listener directly. The click listener is looked up when a row is tapped, so it can be set or
 * replaced after rows are bound.
 */
package app.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.config.Transaction;

import app.navigation.RoundedTransformation;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.w38s.R;

import java.util.ArrayList;

public class BadgeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Only ever appended to; bindBadge indexes it by the holder's adapter position.
     */
    private final ArrayList<Transaction> items = new ArrayList<>();
    /**
     * Final and adapter-wide, so every row takes the same image branch and a hidden thumbnail
     * never has to be shown again.
     */
    private final boolean showImages;
    /**
     * May stay null; the click handler checks it before calling.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position, Transaction transaction);
    }

    public BadgeAdapter(boolean showImages) {
        this.showImages = showImages;
    }

    public void addItem(Transaction item) {
        items.add(item);

        // Called after the add, so items.size() is the new count and the new item sits at the last
        // index.
        notifyItemInserted(items.size() - 1);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns BadgeHolder; the position
        // argument is not used, as bindBadge reads the holder's own adapter position.
        BadgeHolder.bindBadge((BadgeHolder) holder, this);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Passing false leaves attaching the row to RecyclerView.
        View view = inflater.inflate(R.layout.record_badge_row, parent, false);

        return new BadgeHolder(view);
    }

    static class BadgeHolder extends RecyclerView.ViewHolder {

        private final ImageView image;
        private final TextView title, subtitle, name, detail, price, badge;

        BadgeHolder(@NonNull View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.thumbnail);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.caption);

            name = itemView.findViewById(R.id.name);
            detail = itemView.findViewById(R.id.note);
            price = itemView.findViewById(R.id.detail);
            badge = itemView.findViewById(R.id.badge);
        }

        /**
         * Maps a token to its badge drawable; any token not among the four cases, such as "DF",
         * gets the default drawable. A null token would throw, since switch on a String calls
         * hashCode.
         */
        private static Drawable badgeDrawable(Context context, String token) {
            switch (token) {
                case "WP":
                    return ContextCompat.getDrawable(context, R.drawable.badge_wp);
                case "IP":
                    return ContextCompat.getDrawable(context, R.drawable.badge_ip);
                case "OK":
                    return ContextCompat.getDrawable(context, R.drawable.badge_ok);
                case "CL":
                    return ContextCompat.getDrawable(context, R.drawable.badge_cl);
                default:
                    return ContextCompat.getDrawable(context, R.drawable.badge_df);
            }
        }

        public static void bindBadge(BadgeHolder holder, BadgeAdapter adapter) {

            int position = holder.getAdapterPosition();

            final Transaction transaction = adapter.items.get(position);

            if (adapter.showImages) {
                final String imageUrl = transaction.getImage();

                Picasso.get()
                        .load(imageUrl)
                        .placeholder(R.drawable.image_not_available)
                        .error(R.drawable.not_found)
                        .transform(new RoundedTransformation(15, 0))
                        .into(holder.image);
            } else
                holder.image.setVisibility(View.GONE);

            holder.title.setText(Transaction.buildDisplayName(transaction));
            holder.subtitle.setText(transaction.getDate());

            // An empty customer id falls back to the phone; getCustomerId must not return null or
            // isEmpty throws.
            holder.name.setText(!transaction.getCustomerId().isEmpty() ? transaction.getCustomerId() : transaction.getPhone());
            holder.detail.setText(transaction.getStatusInfo());
            holder.price.setText(transaction.getPriceStr());

            String status = transaction.getStatus();

            Context c = holder.badge.getContext();

            // All five drawables are loaded up front so either branch below can pick one; "DF"
            // matches no case in badgeDrawable and so yields the default.
            Drawable wp = badgeDrawable(c, "WP");
            Drawable ip = badgeDrawable(c, "IP");
            Drawable ok = badgeDrawable(c, "OK");
            Drawable cl = badgeDrawable(c, "CL");
            Drawable df = badgeDrawable(c, "DF");

            // Two-letter codes pick the badge directly; longer text gets a wrapping badge chosen by state
            if (status.length() == 2) {
                // Any other two-letter status, for example "XY", gets the default background.
                switch (status) {
                    case "WP":
                        holder.badge.setBackground(wp);
                        break;
                    case "IP":
                        holder.badge.setBackground(ip);
                        break;
                    case "OK":
                        holder.badge.setBackground(ok);
                        break;
                    case "CL":
                        holder.badge.setBackground(cl);
                        break;
                    default:
                        holder.badge.setBackground(df);
                        break;
                }
            } else {
                // The length filter is applied when setText runs below, so a 25-character status
                // shows only its first 20 characters.
                holder.badge.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});

                // The cast assumes the badge sits in a RelativeLayout; wrap-content on both sides
                // lets the badge grow to fit longer text.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.badge.getLayoutParams();
                params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

                // Horizontal padding comes from the row_padding dimension; vertical padding is
                // zero.
                int padding = holder.badge.getResources().getDimensionPixelOffset(R.dimen.row_padding);
                holder.badge.setPadding(padding, 0, padding, 0);

                // Checks run in this order and the first true one wins, so a record that passes
                // several checks gets the earlier badge.
                if (transaction.isSuccess())
                    holder.badge.setBackground(ok);
                else if (transaction.isWaitingPayment())
                    holder.badge.setBackground(wp);
                else if (transaction.isInProcess())
                    holder.badge.setBackground(ip);
                else if (transaction.isRefund() || transaction.isExpired())
                    holder.badge.setBackground(cl);
                else
                    holder.badge.setBackground(df);
            }

            holder.badge.setText(status);

            // The transaction is captured at bind time, while the position is read again at tap
            // time so it reflects any later moves.
            holder.itemView.setOnClickListener(view -> {

                if (adapter.listener != null)
                    adapter.listener.onItemClick(view, holder.getAdapterPosition(), transaction);
            });
        }
    }
}
