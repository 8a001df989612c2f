/*
 * Loads the next transactions page from list scroll events when pages remain and nothing is
 * loading. It also requires the list to be no taller than the sheet's scroll view, so short lists
 * that never reach the scroll view's bottom check still page.
 */
package com.w38s;

import androidx.recyclerview.widget.RecyclerView;

class TransactionsScrollListener extends RecyclerView.OnScrollListener {

    final TransactionsSheetListener sheetListener;

    TransactionsScrollListener(TransactionsSheetListener sheetListener) {
        this.sheetListener = sheetListener;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Reads the paging state from the activity through the sheet listener it was given.
        if (sheetListener.owner.currentPage < sheetListener.owner.totalPages && !sheetListener.owner.loading) {
            if (recyclerView.getHeight() <= sheetListener.owner.scrollView.getHeight()) {
                sheetListener.owner.loadMoreTransactions();
            }
        }
    }
}
