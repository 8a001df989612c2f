package app.ui.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.config.Review;
import androidx.core.content.ContextCompat;

import com.w38s.R;

import java.util.ArrayList;

public class InfoAdapter2 extends RecyclerView.Adapter<InfoAdapter2.InfoHolder> {

    private final ArrayList<Review> items = new ArrayList<>();

    public void addItem(Review item) {

        // The row is appended at the end, so it is reported as a single insertion at index
        // getItemCount() - 1, taken after the add; adding then notifying in this order keeps the
        // count and the notification consistent.
        items.add(item);

        notifyItemInserted(getItemCount() - 1);
    }

    public void bindItem(InfoHolder holder, int position) {
        // The position must lie within 0 to size-1; items.get throws on anything else.
        Review review = items.get(position);

        // Unsuccessful entries get a red tint, a cart icon and a fixed status text; successful ones
        // get the row's own look back, since a recycled holder may have shown a failed entry.
        if (!review.isSuccess()) {
            holder.container.setBackgroundTintList(ColorStateList.valueOf(holder.container.getContext().getResources().getColor(R.color.colorRedLightest)));
            holder.icon.setImageDrawable(ContextCompat.getDrawable(holder.icon.getContext(), R.drawable.ic_cart));
            holder.status.setText(holder.status.getContext().getString(R.string.title_failed_payment));
        } else {
            holder.container.setBackgroundTintList(holder.defaultTint);
            holder.icon.setImageDrawable(holder.defaultImage);
            holder.status.setText(review.getStatus());
        }

        // A null title, subtitle or detail falls to TextView.setText, which shows empty text.
        holder.title.setText(review.getTitle());
        holder.subtitle.setText(review.getSubtitle());
        holder.detail.setText(review.getDetail());
    }

    @Override
    public InfoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.report_detail_row, parent, false);

        return new InfoHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull InfoHolder holder, int position) {
        bindItem(holder, position);
    }

    static class InfoHolder extends RecyclerView.ViewHolder {

        RelativeLayout container;
        ImageView icon;
        TextView status, title, subtitle, detail;
        ColorStateList defaultTint;
        Drawable defaultImage;

        InfoHolder(@NonNull View itemView) {
            super(itemView);

            // The title field is bound to the view whose id is R.id.name, not to one named title.
            container = itemView.findViewById(R.id.container);
            icon = itemView.findViewById(R.id.icon);
            status = itemView.findViewById(R.id.status);
            subtitle = itemView.findViewById(R.id.subtitle);
            title = itemView.findViewById(R.id.name);
            detail = itemView.findViewById(R.id.detail);
            defaultTint = container.getBackgroundTintList();
            defaultImage = icon.getDrawable();
        }
    }
}
