/*
 * Shows a searchable list of Customer rows, with null entries drawn as separator rows. The full
 * list is held in items and the displayed list in filteredItems; both start as the same list. The
 * Filter from getFilter builds a new displayed list in performFiltering, which Android runs on a
 * worker thread, and publishResults swaps it in on the UI thread. Every position-based method
 * reads filteredItems, so positions passed to the listeners refer to the filtered list.
 */
package app.ui.adapters;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.Customer;

import com.squareup.picasso.Picasso;
import com.w38s.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class FilterableItemAdapter
        extends RecyclerView.Adapter
        implements Filterable {

    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 2;

    /**
     * Source list. performFiltering replaces it with a copy that has no duplicate names, so after
     * the first filter run it no longer refers to the list given to the constructor.
     */
    private ArrayList items;
    /**
     * The list on screen. getItemCount, getItemViewType and binding all read it.
     */
    private ArrayList filteredItems;
    private ItemClickListener clickListener;

    /**
     * When true, each customer row shows a check icon tinted according to isActive().
     */
    private boolean selectionMode;

    /**
     * Optional. Rows get a long-press handler only while this is non-null.
     */
    private ItemClickListener longClickListener;

    public FilterableItemAdapter(
            ArrayList items,
            ItemClickListener listener
    ) {
        super();
        this.items = items;
        this.filteredItems = items;
        this.clickListener = listener;
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {

                ArrayList filterableItems =
                        new ArrayList();

                // constraint.toString() needs a non-null constraint, so filter("") is how the
                // whole list is shown.
                String filterString = constraint.toString();
                ArrayList updatedItems = new ArrayList<>();
                List checkedItems = new ArrayList<>();
                // Removes duplicates by String.valueOf(getName()). The first customer with a given
                // name is kept and later ones are dropped, customers with a null name all compare
                // as "null", and every null separator is kept. For example, names A, B, A, null
                // become A, B, null.
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i) == null) {
                        updatedItems.add(null);
                    } else {
                        if (!checkedItems.contains(String.valueOf(((Customer) items.get(i)).getName()))) {
                            checkedItems.add(String.valueOf(((Customer) items.get(i)).getName()));
                            updatedItems.add(((Customer) items.get(i)));
                        }
                    }
                }

                // Written back to the field, so the removal of duplicates persists and every later
                // filter run starts from the shortened list.
                items = updatedItems;
                // An empty query shows the whole shortened list. Otherwise a customer matches when
                // its email or phone contains the query, ignoring case, and separators are kept
                // for any query. For example, query "0812" keeps a customer with phone 081234 and
                // drops one whose email and phone both lack it.
                if (filterString.isEmpty()) {
                    filterableItems = items;

                } else {
                    for (Customer i : (ArrayList<Customer>) items) {
                        if (i == null) {
                            filterableItems.add(null);
                        } else {
                            if (i.getEmail().toLowerCase().contains(filterString.toLowerCase())
                                    || i.getPhone().toLowerCase().contains(filterString.toLowerCase())) {
                                filterableItems.add(i);
                            }
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filterableItems;

                return filterResults;
            }

            @Override
            protected void publishResults(
                    CharSequence constraint,
                    Filter.FilterResults results
            ) {
                // Replaces the displayed list and redraws every row, because positions can shift
                // in any way between results.
                filteredItems =
                        (ArrayList) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemViewType(int position) {
        if (filteredItems.get(position) == null) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(
            RecyclerView.ViewHolder holder,
            int position
    ) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder headerHolder =
                    (ItemViewHolder) holder;
            // Fetched by getAdapterPosition(), which equals the position being bound during this
            // call.
            final Customer item =
                    (Customer) filteredItems.get(
                            headerHolder.getAdapterPosition()
                    );

            // checked

            if (selectionMode) {
                // The tint is gold2 for active customers and gray2 otherwise. Outside selection
                // mode the icon is hidden entirely.
                int color;
                if (item.isActive()) {
                    color = headerHolder.itemView
                            .getContext()
                            .getResources()
                            .getColor(R.color.gold2);
                } else {
                    color = headerHolder.itemView
                            .getContext()
                            .getResources()
                            .getColor(R.color.gray2);
                }

                headerHolder.checkIcon.setImageTintList(
                        ColorStateList.valueOf(color)
                );
                headerHolder.checkIcon.setVisibility(View.VISIBLE);
            } else {
                headerHolder.checkIcon.setVisibility(View.GONE);
            }

            // avatar

            if (item.getAddress() == null || item.getAddress().isEmpty()) {
                // With no address, a nonzero getQuantity() is used as a drawable resource id for
                // defaultIcon. With neither, the avatar shows gravatar_placeholder. Each branch
                // sets the visibility of both views, because holders are recycled.
                if (item.getQuantity() != 0) {
                    headerHolder.defaultIcon.setImageResource(item.getQuantity());
                    headerHolder.defaultIcon.setVisibility(View.VISIBLE);
                    headerHolder.avatarImage.setVisibility(View.GONE);
                } else {
                    headerHolder.avatarImage.setImageResource(R.drawable.gravatar_placeholder);
                    headerHolder.avatarImage.setVisibility(View.VISIBLE);
                    headerHolder.defaultIcon.setVisibility(View.GONE);
                }
            } else {
                // The avatar view is made visible again on this branch, and the default icon is
                // hidden, since the view may have been recycled.
                headerHolder.avatarImage.setVisibility(View.VISIBLE);
                headerHolder.defaultIcon.setVisibility(View.GONE);
                // The address is loaded by Picasso as an image URL into the circular avatar.
                Picasso.get()
                        .load(item.getAddress())
                        .into(headerHolder.avatarImage);
            }

            // texts

            headerHolder.nameText.setText(item.getEmail());
            // detailText is set back to visible when a phone exists, since a recycled row may
            // have hidden it for a customer with no phone.
            if (item.getPhone().isEmpty()) {
                headerHolder.detailText.setVisibility(View.GONE);
            } else {
                headerHolder.detailText.setText(item.getPhone());
                headerHolder.detailText.setVisibility(View.VISIBLE);
            }

            // The tap passes the holder's current position and the Customer captured at bind time.
            // clickListener is called without a null check, so the constructor must receive a
            // listener.
            headerHolder.itemView.setOnClickListener(v ->
                    clickListener.onItemClick(
                            headerHolder.getAdapterPosition(),
                            item
                    ));
            // Returning true consumes the long press, so no click follows it.
            if (longClickListener != null) {
                headerHolder.itemView.setOnLongClickListener(v -> {
                    longClickListener.onItemClick(
                            headerHolder.getAdapterPosition(),
                            item
                    );
                    return true;
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent,
            int viewType
    ) {
        LayoutInflater inflater =
                LayoutInflater.from(parent.getContext());
        // TYPE_HEADER rows, created for null entries, use list_separator_item and bind nothing.
        // Every other row uses customer_item.
        if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(
                    inflater.inflate(
                            R.layout.list_separator_item,
                            parent,
                            false
                    )
            );
        } else {
            return new ItemViewHolder(
                    inflater.inflate(
                            R.layout.customer_item,
                            parent,
                            false
                    )
            );
        }
    }

    static class ItemViewHolder
            extends RecyclerView.ViewHolder {

        CircleImageView avatarImage;
        ImageView defaultIcon;
        ImageView checkIcon;
        TextView nameText;
        TextView detailText;

        ItemViewHolder(View itemView) {
            super(itemView);
            avatarImage =
                    itemView.findViewById(
                            R.id.imageView
                    );
            defaultIcon =
                    itemView.findViewById(
                            R.id.defaultIcon
                    );
            checkIcon =
                    itemView.findViewById(
                            R.id.checkIcon
                    );
            nameText =
                    itemView.findViewById(
                            R.id.nameText
                    );
            detailText =
                    itemView.findViewById(
                            R.id.detailText
                    );
        }
    }

    static class HeaderViewHolder
            extends RecyclerView.ViewHolder {

        HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Receives the row's position in the filtered list and the Customer bound to that row. The
     * same interface serves both the tap listener and the long-press listener.
     */
    public interface ItemClickListener {
        void onItemClick(
                int position,
                Customer customer
        );
    }
}
