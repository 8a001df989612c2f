/*
 * Loads further pages when the list's RecyclerView reports a scroll but is not taller than the
 * fragment's nested scroll view. This is the case where the scroll view's bottom-reached listener
 * in NotificationsFragment cannot fire. It reads and writes that fragment's page, totalPages and
 * loading fields directly.
 */
package app.notifications;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

// Loads the next page while the list does not fill the scroll view.
class EndlessScrollListener extends RecyclerView.OnScrollListener {
    final NotificationsFragment fragment;

    EndlessScrollListener(NotificationsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // This fires only when more pages remain, no request is in flight, and the RecyclerView's
        // height is at most the scroll view's height.
        if(this.fragment.page < this.fragment.totalPages && !this.fragment.loading && recyclerView.getHeight() <= this.fragment.scrollView.getHeight()) {
            // The flag is set before posting, so later scroll events fail the check above and do
            // not queue a second load for the same page.
            this.fragment.loading = true;
            this.fragment.progressBar.setVisibility(View.VISIBLE);
            // The post defers the work until after the progress bar's visibility change is queued.
            // The scroll then runs, and the page is raised before loadNotifications sends it.
            this.fragment.progressBar.post(new Runnable() {
                public final void run() {
                    EndlessScrollListener.this.fragment.scrollView.fullScroll(130);
                    ++EndlessScrollListener.this.fragment.page;
                    EndlessScrollListener.this.fragment.loadNotifications();
                }
            });
        }
    }
}
