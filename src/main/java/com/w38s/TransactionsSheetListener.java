/*
 * Finishes setting up the transactions sheet once the dialog is on screen. It sets the peek height
 * from the sheet view, stores the sheet's scroll view on the activity for loadMoreTransactions,
 * and attaches the bottom-of-scroll and list-scroll paging triggers. It also makes the close
 * button dismiss the activity's current sheet.
 */
package com.w38s;

import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;

class TransactionsSheetListener implements DialogInterface.OnShowListener {

    final ProductDetailsActivity owner;
    final View sheetView;
    final LinearLayoutManager layoutManager;

    TransactionsSheetListener(ProductDetailsActivity owner, View view, LinearLayoutManager layoutManager) {
        this.owner = owner;
        this.sheetView = view;
        this.layoutManager = layoutManager;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The sheet has been laid out by the time onShow runs, so its height is usable as the peek
        // height here.
        FrameLayout bottomSheetFrame = ((BottomSheetDialog) dialog).findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheetFrame != null) {
            com.google.android.material.bottomsheet.BottomSheetBehavior.from(bottomSheetFrame).setPeekHeight(sheetView.getHeight());
        }

        owner.scrollView = sheetView.findViewById(R.id.scroll_view);
        owner.scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Load the next page once the sheet is scrolled to the bottom
            if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                // The bottom is reached when scrollY equals the content height minus the viewport
                // height. The next page loads only if the last item is visible, for example
                // itemCount 20 with last visible index 19.
                owner.itemCount = layoutManager.getItemCount();
                owner.lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                if (owner.currentPage < owner.totalPages && !owner.loading) {
                    if (owner.itemCount <= (owner.lastVisibleItem + 1)) {
                        owner.loadMoreTransactions();
                    }
                }
            }
        });

        // Covers lists that are shorter than the scroll view and so never trigger the bottom check
        // above.
        owner.recyclerView.addOnScrollListener(new TransactionsScrollListener(this));

        // Closes the dialog held in owner.bottomSheet, which the latest show method set.
        sheetView
                .findViewById(R.id.close_button)
                .setOnClickListener(v -> owner.bottomSheet.dismiss());
    }
}
