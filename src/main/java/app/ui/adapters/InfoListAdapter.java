/*
 * RecyclerView adapter for NotificationItem entries. Each row shows a status icon, a title, a
 * subtitle and a body flattened to one line. Items can be appended, replaced in place with
 * updateItem, or cleared, and each change sends the matching RecyclerView notification. Warning
 * items get the bold font; other items get the medium font. Row taps go to the listener set with
 * setOnItemClickListener, if one is set.
 */
package app.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.NotificationItem;

import androidx.core.content.ContextCompat;

import com.w38s.R;

import java.util.ArrayList;

public class InfoListAdapter extends RecyclerView.Adapter {
  // Data
  private final ArrayList items = new ArrayList();
  // Listeners
  private OnInfoClickListener itemClickListener;

  public void addItem(NotificationItem item) {
    items.add(item);
    notifyItemInserted(getItemCount() - 1);
  }

  public void clearItems() {
    items.clear();
    // Clearing has no single range to report, so the whole data set is marked as changed.
    notifyDataSetChanged();
  }

  public NotificationItem getItem(int index) {
    return (NotificationItem) items.get(index);
  }

  public void bindItem(InfoViewHolder holder, int index) {
    NotificationItem item = (NotificationItem) items.get(index);
    Context ctx = holder.root.getContext();
    // Status icon
    if (item.isPending()) {
      // Pending takes priority over warning, so a pending warning item still shows the cached
      // icon. Non-warning items that are not pending show the check icon.
      holder.icon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_cached_black_24dp));
    } else if (!item.isWarning()) {
      holder.icon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_check_circle_black_24dp));
    } else {
      holder.icon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_warning_black));
    }
    // Texts
    holder.title.setText(item.getTitle());
    holder.subtitle.setText(item.getSubtitle());
    // Each CRLF, CR or LF becomes one space; for example "a\r\nb" becomes "a b". CRLF is listed
    // first so that it yields one space, not two.
    holder.body.setText(item.getBody().replaceAll("\\r\\n|\\r|\\n", " "));
    // Custom font
    Typeface customFont;
    if (!item.isWarning()) {
      // A new Typeface is created from assets on every bind. The asset path comes from a string
      // resource: medium for normal items, bold for warnings.
      customFont = Typeface.createFromAsset(
              ctx.getAssets(), ctx.getString(R.string.font_family_medium));
    } else {
      customFont = Typeface.createFromAsset(
              ctx.getAssets(), ctx.getString(R.string.font_family_bold));
    }
    holder.title.setTypeface(customFont);
    holder.body.setTypeface(customFont);
    holder.subtitle.setTypeface(customFont);
    // Click
    holder.root.setOnClickListener(
            v -> {
              if (itemClickListener != null) {
                // index is the bind-time position captured by the lambda, not a position looked up
                // when the row is tapped.
                itemClickListener.onItemClick(v, index);
              }
            });
  }

  @Override
  public InfoViewHolder onCreateViewHolder(ViewGroup parent, int type) {
    LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
    View v = layoutInflater.inflate(R.layout.info_list_item, parent, false);
    return new InfoViewHolder(v);
  }

  public void setOnItemClickListener(OnInfoClickListener listener) {
    itemClickListener = listener;
  }

  public void updateItem(NotificationItem item, int index) {
    // Replaces an existing entry; an index outside 0 to size-1 throws IndexOutOfBoundsException.
    items.set(index, item);
    notifyItemChanged(index);
  }

  // Listener
  public interface OnInfoClickListener {
    void onItemClick(View view, int position);
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindItem((InfoViewHolder) holder, position);
  }

  // View Holder
  public static class InfoViewHolder extends RecyclerView.ViewHolder {
    ImageView icon;
    TextView title;
    TextView subtitle;
    TextView body;
    View root;

    InfoViewHolder(View itemView) {
      super(itemView);

      icon = itemView.findViewById(R.id.cardIcon);
      title = itemView.findViewById(R.id.infoTitle);
      subtitle = itemView.findViewById(R.id.infoSubtitle);
      body = itemView.findViewById(R.id.itemBody);
      // root holds the whole row, which supplies the Context in bindItem and receives the click
      // listener.
      root = itemView;
    }
  }
}
