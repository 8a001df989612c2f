/*
 * Starts the next history page load from RecyclerView scrolls when the list is no taller than its
 * NestedScrollView. In that case the bottom-reached check in DepositActivity cannot fire. The
 * listener writes the activity's page and loading fields directly.
 */
package com.w38s;

import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

class DepositScrollListener extends RecyclerView.OnScrollListener {
    final DepositActivity depositActivity;
    final NestedScrollView scrollView;

    DepositScrollListener(DepositActivity depositActivity, NestedScrollView nestedScrollView) {
        this.depositActivity = depositActivity;
        this.scrollView = nestedScrollView;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int i, int dy) {
        super.onScrolled(recyclerView, i, dy);
        // the list fits on screen, so no scroll-to-bottom event would trigger the next page
        if(depositActivity.page < depositActivity.pageCount && !depositActivity.loading) {
            if(recyclerView.getHeight() <= scrollView.getHeight()) {
                // Setting loading first stops repeated scroll callbacks from posting more loads
                // before this one runs.
                depositActivity.loading = true;
                depositActivity.progressBar.setVisibility(View.VISIBLE);
                depositActivity.progressBar.post(() -> {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                    ++depositActivity.page;
                    depositActivity.loadData();
                });
            }
        }
    }
}
