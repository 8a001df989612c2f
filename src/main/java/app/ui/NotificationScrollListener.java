/*
 * Gives NotificationsFragment a second paging trigger, driven by the RecyclerView's own scroll
 * events. It reads and writes the fragment's package-private page, totalPages, loading, scrollView
 * and progressBar fields directly.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class NotificationScrollListener extends RecyclerView.OnScrollListener {
    final NotificationsFragment fragment;

    NotificationScrollListener(NotificationsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // Fires only while the list is no taller than the scroll container, another page exists
        // and no request is running. loading is set at once, so repeated scroll events do not
        // queue more pages.
        if(fragment.page < fragment.totalPages && !fragment.loading && recyclerView.getHeight() <= fragment.scrollView.getHeight()){
            fragment.loading = true;
            fragment.progressBar.setVisibility(View.VISIBLE);

            // Scroll to bottom of page
            fragment.progressBar.post(() -> {
                fragment.scrollView.fullScroll(View.FOCUS_DOWN);

                fragment.page++;

                // Load and paste new data
                fragment.loadNotifications();
            });
        }
    }
}
