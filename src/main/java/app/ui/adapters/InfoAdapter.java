/*
 * Displays info notices in a RecyclerView from an internal list that is filled through addItem.
 * Each row holder captures the card tint and image from its freshly inflated layout. For inactive
 * notices, bindItem swaps in maintenance styling; for active ones, it restores those captured
 * defaults. Because both branches set the tint, the image and the title, a recycled row does not
 * carry over the previous notice's look.
 */
package app.ui.adapters;

import androidx.core.content.ContextCompat;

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

import com.w38s.R;
import app.config.TransactionRecord;

import java.util.ArrayList;

/**
 * Read-only list of TransactionRecord entries. Items are only ever added.
 */
public class InfoAdapter extends RecyclerView.Adapter {

    /**
     * A raw list of TransactionRecord objects, indexed directly by RecyclerView positions because
     * there is no filtered view of it.
     */
    private final ArrayList items;

    public InfoAdapter() {
        items = new ArrayList();
    }

    @NonNull
    @Override
    public InfoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false for attach leaves it to RecyclerView to add the row to the parent.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_info, parent, false);
        return new InfoViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only creates InfoViewHolder.
        bindItem((InfoViewHolder) holder, position);
    }

    /**
     * An inactive item gets a grey tint, a warning image and the maintenance title. Active items
     * restore the holder's original tint and image. Content falls back to
     * the description when content is empty.
     */
    public void bindItem(InfoViewHolder holder, int position) {
        TransactionRecord info = (TransactionRecord) items.get(position);

        if (!info.isActive()) {
            holder.infoCard.setBackgroundTintList(ColorStateList.valueOf(holder.infoCard.getContext().getResources().getColor(R.color.colorGrayLight)));
            holder.infoImage.setImageDrawable(ContextCompat.getDrawable(holder.infoImage.getContext(), R.drawable.bg_info_warning));
            holder.titleText.setText(holder.titleText.getContext().getString(R.string.title_info_maintenance));
        } else {
            holder.infoCard.setBackgroundTintList(holder.defaultTint);
            holder.infoImage.setImageDrawable(holder.defaultImage);
            holder.titleText.setText(info.getTitle());
        }

        // getContent() must not return null here, since isEmpty is called on it directly.
        if (info.getContent().isEmpty()) holder.contentText.setText(info.getDescription());
        else holder.contentText.setText(info.getContent());
        // The date text is shown exactly as the record returns it, with no formatting.
        holder.dateText.setText(info.getDate());
    }

    public void addItem(TransactionRecord item) {
        items.add(item);
        // The size is read after the add, so the new item sits at size - 1.
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Keeps the row's views together with the layout's original tint and image, so that bindItem
     * can restore them.
     */
    static class InfoViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout infoCard;
        ImageView infoImage;
        TextView titleText, contentText, dateText;
        ColorStateList defaultTint;
        Drawable defaultImage;

        InfoViewHolder(View v) {
            super(v);
            infoCard = v.findViewById(R.id.rl_info_card);
            infoImage = v.findViewById(R.id.iv_info_image);
            titleText = v.findViewById(R.id.tv_info_title);
            contentText = v.findViewById(R.id.tv_info_content);
            dateText = v.findViewById(R.id.tv_info_date);
            // These are read once at creation, before any bind changes them, so they hold the
            // layout's own values for the active branch to restore.
            defaultTint = infoCard.getBackgroundTintList();
            defaultImage = infoImage.getDrawable();
        }
    }

}
