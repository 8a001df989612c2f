/*
 * Shows a list of items as a four-column grid inside a bottom sheet, with or without a title, and
 * opens the tapped item through BottomMenuNavigator. The Builder collects the activity, title,
 * items and single-select flag, and build passes it to the private constructor, which inflates the
 * layout and wires the adapter. Tap handling is attached only when the sheet is shown, at the same
 * moment its peek height is set from the laid-out content.
 */
package app.dialog;

import app.ui.adapters.ProductAdapter;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.navigation.BottomMenuNavigator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.w38s.R;

import java.util.ArrayList;

public class ItemGridDialog extends BottomSheetDialog {
    /**
     * Collects the constructor inputs so the dialog can only be made through build. The title must
     * not be null, because the constructor calls isEmpty on it.
     */
    public static class Builder {
        final Activity activity;
        private final String title;
        private final ArrayList items;
        final boolean singleSelect;

        public Builder(Activity activity, String title, ArrayList items, boolean singleSelect) {
            this.activity = activity;
            this.title = title;
            this.items = items;
            this.singleSelect = singleSelect;
        }

        public ItemGridDialog build() {
            return new ItemGridDialog(this);
        }
    }

    @Override
    public void show() {
        super.show();
    }

    private ItemGridDialog(Builder builder) {
        super(builder.activity);

        final View view = View.inflate(builder.activity, R.layout.dialog_grid_item, null);

        // An empty title hides the title view entirely instead of leaving a blank row.
        if (!builder.title.isEmpty()) {
            TextView titleView = view.findViewById(R.id.sheet_title);
            titleView.setText(builder.title);
        }
        else {
            view.findViewById(R.id.sheet_title).setVisibility(View.GONE);
        }

        RecyclerView recyclerView = view.findViewById(R.id.product_list);
        final ProductAdapter adapter = new ProductAdapter(builder.items, 0, builder.singleSelect, false);
        recyclerView.setLayoutManager(new GridLayoutManager(builder.activity, 4));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        super.setContentView(view);
        // The peek height uses view.getHeight, which is only non-zero after layout, so it is set
        // on show; this opens the sheet at the full height of its content.
        super.setOnShowListener(dialog -> {
            final BottomSheetDialog sheet = (BottomSheetDialog)dialog;

            FrameLayout frameLayout = sheet.findViewById(R.id.design_bottom_sheet);
            if (frameLayout != null) {
                BottomSheetBehavior.from(frameLayout).setPeekHeight(view.getHeight());
            }

            adapter.setListener(new ProductAdapter.ItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // The sheet is dismissed before navigating, and the tapped item is looked up
                    // from the adapter by position. Taps on the add control do nothing here.
                    sheet.dismiss();
                    BottomMenuNavigator.openItem(builder.activity, builder.singleSelect, adapter.getItem(position));
                }

                @Override
                public void onAddClick(int position) {}
            });
        });
    }
}
