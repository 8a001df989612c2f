/*
 * Lists key/value detail rows, shows the last row as a bold summary line, collapses long values
 * and lets short ones be copied. bindItem loads two font typefaces on its first call and records
 * the layout's default text colours from the first holder it binds, then fills the label and the
 * value. A value equal to the placeholder {HARGA} is replaced by the adapter's price, and its
 * TextView is remembered in priceView so that setPrice can update it in place. Setup that depends
 * on the number of lines runs in a post() callback, because getLineCount() only gives a real count
 * once the text has been laid out.
 */
package app.ui.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.config.DetailRow;
import com.google.android.material.color.MaterialColors;
import androidx.core.content.ContextCompat;

import com.w38s.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CopyableDetailAdapter
        extends RecyclerView.Adapter<
        CopyableDetailAdapter.DetailViewHolder> {

    /**
     * List of DetailRow objects owned by the caller. The adapter keeps the reference it was given
     * and also writes a default "copy" entry into each row's extras map.
     */
    private final ArrayList items;

    /**
     * The value view that currently shows the price placeholder, or null. It is cleared when that
     * view is rebound to a different row, so setPrice never writes into an unrelated row.
     */
    TextView priceView;
    /**
     * Line limit for collapsed values. A value that needs more lines than this starts truncated to
     * this many.
     */
    final int collapsedMaxLines = 4;
    String price;

    Typeface boldTypeface;
    Typeface regularTypeface;
    int defaultTextColor;
    int defaultTextColorSecondary;

    static class DetailViewHolder
            extends RecyclerView.ViewHolder {

        private final View divider;
        private final TextView labelText;
        private final TextView trailingText;
        private final TextView valueText;

        DetailViewHolder(View itemView) {
            super(itemView);
            divider =
                    itemView.findViewById(
                            R.id.dividerView
                    );
            labelText =
                    itemView.findViewById(
                            R.id.labelText
                    );
            trailingText =
                    itemView.findViewById(
                            R.id.trailingText
                    );
            valueText =
                    itemView.findViewById(
                            R.id.valueText
                    );
        }
    }

    public CopyableDetailAdapter(
            ArrayList items,
            String price
    ) {
        super();
        this.items = items;
        this.price = price;
    }

    public void bindItem(
            DetailViewHolder holder,
            final int position
    ) {
        final Context context =
                holder.itemView.getContext();

        // Runs only on the first bind. The fonts come from assets whose names are stored in string
        // resources. The colours are read before this bind restyles anything, and non-summary rows
        // are later reset to them.
        if (boldTypeface == null) {
            boldTypeface = Typeface.createFromAsset(context.getAssets(),
                    context.getString(R.string.fa_solid));
            regularTypeface = Typeface.createFromAsset(context.getAssets(),
                    context.getString(R.string.fa_regular));
            defaultTextColor = holder.labelText.getCurrentTextColor();
            defaultTextColorSecondary = holder.valueText.getCurrentTextColor();
        }

        final HashMap extras =
                ((DetailRow) this.items.get(position)).getExtras();

        // A missing "copy" flag defaults to false, so a row cannot be copied unless the caller set
        // the flag. This writes into the row's own map.
        if(!extras.containsKey("copy")) {
            extras.put("copy", false);
        }

        // The last row is the summary: divider shown, trailing text hidden, bold text in the
        // theme's widgetTextColor (black if the attribute is missing) and the value aligned to the
        // end. The other branch sets every one of these properties back, because a recycled view
        // may have shown the summary before.
        if (position == getItemCount() - 1) {
            holder.divider.setVisibility(View.VISIBLE);
            holder.trailingText.setVisibility(View.GONE);
            holder.labelText.setTypeface(boldTypeface);
            holder.labelText.setTextColor(MaterialColors.getColor(context, R.attr.widgetTextColor, Color.BLACK));
            holder.valueText.setTypeface(boldTypeface);
            holder.valueText.setTextColor(MaterialColors.getColor(context, R.attr.widgetTextColor, Color.BLACK));
            holder.valueText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        } else {
            holder.divider.setVisibility(View.GONE);
            holder.trailingText.setVisibility(View.VISIBLE);
            holder.labelText.setTypeface(regularTypeface);
            holder.labelText.setTextColor(defaultTextColor);
            holder.valueText.setTypeface(regularTypeface);
            holder.valueText.setTextColor(defaultTextColorSecondary);
            holder.valueText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }

        holder.labelText.setText(
                ((DetailRow) this.items.get(position)).getKey()
        );
        // For example, with price "10.000" a row whose value is {HARGA} shows 10.000. With a null
        // price it shows the placeholder text itself until setPrice is called.
        if (((DetailRow) this.items.get(position)).getValue().equals("{HARGA}")) {
            priceView = holder.valueText;
            holder.valueText.setText(
                    price == null
                            ? ((DetailRow) this.items.get(position)).getValue()
                            : price
            );
        } else {
            // A recycled view that used to show the price is released here; otherwise a later
            // setPrice would overwrite this row's value.
            if (priceView == holder.valueText) {
                priceView = null;
            }
            holder.valueText.setText(
                    ((DetailRow) this.items.get(position)).getValue()
            );
        }
        // long values start collapsed and toggle on tap; short ones may be copyable
        holder.valueText.post(() -> {
            // Worked case: a value laid out in 7 lines gets maxLines 4 and a drop-down arrow below
            // it. The first tap finds maxLines equal to 4, removes the arrow, makes the text
            // selectable and sets maxLines to getLineCount(). The else branch, reached when
            // maxLines is no longer 4, restores the arrow and the 4-line limit.
            if (holder.valueText.getLineCount() > collapsedMaxLines) {
                holder.valueText.setCompoundDrawablePadding(0);
                holder.valueText.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        null,
                        null,
                        ContextCompat.getDrawable(context, R.drawable.ic_arrow_drop_down_black_24dp)
                );
                holder.valueText.setMaxLines(collapsedMaxLines);
                holder.valueText.setTextIsSelectable(false);
                holder.valueText.setClickable(true);
                holder.valueText.setOnClickListener(v -> {
                    if (holder.valueText.getLineCount() > collapsedMaxLines) {
                        boolean isCollapsed = holder.valueText.getMaxLines() == collapsedMaxLines;
                        if (isCollapsed) {
                            holder.valueText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            holder.valueText.setTextIsSelectable(true);
                            holder.valueText.setClickable(false);
                        } else {
                            holder.valueText.setTextIsSelectable(false);
                            holder.valueText.setClickable(true);
                            holder.valueText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ContextCompat.getDrawable(context, R.drawable.ic_arrow_drop_down_black_24dp));
                        }
                        holder.valueText.setMaxLines(holder.valueText.getMaxLines() == collapsedMaxLines ? holder.valueText.getLineCount() : collapsedMaxLines);
                    }
                });
            } else {
                // Short values are shown in full and stay selectable. The copy icon and the copy
                // handlers are added only when the row's "copy" flag is true. Otherwise the icon
                // and the click listener are removed, so a recycled view loses them.
                holder.valueText.setCompoundDrawablePadding(16);
                holder.valueText.setTextIsSelectable(true);
                holder.valueText.setClickable(true);
                holder.valueText.setMaxLines(holder.valueText.getLineCount());

                Object copyableResult = extras.get("copy");

                if (copyableResult != null && (boolean) copyableResult) {
                    holder.valueText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.ic_content_copy_green_24dp), null);
                    // Tap and long press both copy a plain-text clip labelled with the row's key.
                    // The clip holds getValue() of the row at the holder's current adapter
                    // position, not the text on screen. Both then show message_copied with {STR}
                    // replaced by the label.
                    holder.valueText.setOnClickListener(v -> {
                        ClipboardManager clipBoard =
                                (ClipboardManager) context.getSystemService(
                                        Context.CLIPBOARD_SERVICE
                                );
                        if(clipBoard != null) {
                            clipBoard.setPrimaryClip(
                                    ClipData.newPlainText(
                                            holder.labelText.getText(),
                                            ((DetailRow) this.items.get(
                                                    holder.getAdapterPosition()
                                            )).getValue()
                                    )
                            );

                            Toast.makeText(
                                    context,
                                    context.getString(
                                            R.string.message_copied
                                    ).replace(
                                            "{STR}",
                                            holder.labelText.getText()
                                    ),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    });
                    holder.valueText.setOnLongClickListener(v -> {
                        ClipboardManager clipBoard =
                                (ClipboardManager) context.getSystemService(
                                        Context.CLIPBOARD_SERVICE
                                );
                        if(clipBoard != null) {
                            clipBoard.setPrimaryClip(
                                    ClipData.newPlainText(
                                            holder.labelText.getText(),
                                            ((DetailRow) this.items.get(
                                                    holder.getAdapterPosition()
                                            )).getValue()
                                    )
                            );

                            Toast.makeText(
                                    context,
                                    context.getString(
                                            R.string.message_copied
                                    ).replace(
                                            "{STR}",
                                            holder.labelText.getText()
                                    ),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                        // Returning false leaves the long press unconsumed, so other long-press
                        // handling, such as starting text selection, can still run.
                        return false;
                    });
                } else {
                    holder.valueText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    holder.valueText.setOnClickListener(null);
                }
            }
        });
    }

    @Override
    public CopyableDetailAdapter.DetailViewHolder onCreateViewHolder(
            ViewGroup parent,
            int viewType
    ) {
        return new CopyableDetailAdapter.DetailViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.copyable_detail_item,
                        parent,
                        false
                )
        );
    }

    public void setPrice(String price) {
        // Stores the price for later rebinds and updates the view currently showing it.
        this.price = price;
        // With no placeholder row bound, the price is only stored. Passing null here would show
        // empty text in the remembered view, while rows bound later fall back to the placeholder
        // text.
        if (priceView != null) {
            priceView.setText(price);
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(DetailViewHolder holder, int position) {
        bindItem(holder, position);
    }
}
