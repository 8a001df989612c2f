/*
 * Shows a paged list of notifications for a status passed through newInstance, fetched from the
 * app's "get" endpoint. loadNotifications requests the current page and appends the parsed items
 * to the adapter. The nested scroll view listener and EndlessScrollListener raise page and call it
 * while pages remain, and swipe-to-refresh resets paging and clears the list. The loading flag is
 * set before each request and cleared in both callbacks, and the scroll and refresh triggers check
 * it first. Tapping an item opens a detail dialog and marks an unread item as read on the server.
 */
package app.notifications;

import app.ui.adapters.InfoListAdapter;

import app.dialog.ErrorDialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.config.AppManager;

import app.config.NotificationItem;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.w38s.InfoActivity;

import app.navigation.HttpRequester;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class NotificationsFragment extends Fragment {
    private InfoListAdapter adapter;
    private LinearLayoutManager layoutManager;
    private AppManager api;
    /**
     * Package-private so EndlessScrollListener can scroll it.
     */
    NestedScrollView scrollView;
    /**
     * Sent with every page request, and read from the arguments in onCreate.
     */
    private int status;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * One-based page number of the most recent request. It is decremented again when a later page
     * fails.
     */
    int page;
    /**
     * Page count reported by the server, and zero until the first response arrives. The triggers
     * only load more while page is below it.
     */
    int totalPages;
    private HttpRequester requestClient;
    /**
     * Slack, in items, between the item count and the last visible index that still counts as
     * reaching the end.
     */
    private int visibleThreshold;
    /**
     * Bottom padding of the activity container, saved in onViewCreated so it can be restored after
     * a later page has loaded.
     */
    int containerPaddingBottom = 0;
    /**
     * True while a page request is outstanding; the refresh and scroll triggers do nothing while
     * it is set.
     */
    boolean loading;
    ConstraintLayout container;
    ProgressBar progressBar;
    /**
     * Holds the index of the last visible item, as filled in by the scroll listener.
     */
    private int firstVisiblePosition;
    /**
     * Holds the adapter's total item count, as filled in by the scroll listener.
     */
    private int lastVisiblePosition;

    final void loadNotifications() {
        // The shared request parameters are extended with the status and page, so each call
        // fetches exactly the page stored in the field at that moment.
        Map params = this.api.buildRequestParams();
        params.put("requests[notifications][status]", String.valueOf(this.status));
        params.put("requests[notifications][page]", String.valueOf(this.page));
        this.requestClient.request(this.api.buildApiUrl("get"), params, new HttpRequester.ResponseCallback() {
            public final void onSuccess(String response) {
                if(NotificationsFragment.this.swipeRefresh.isRefreshing()) {
                    NotificationsFragment.this.swipeRefresh.setRefreshing(false);
                }

                // Hides the view that refreshNotifications shows before a first-page load.
                if(NotificationsFragment.this.page == 1) {
                    NotificationsFragment.this.requireView().findViewById(2131296959).setVisibility(View.GONE);
                }

                try {
                    JSONObject result = new JSONObject(response);
                    // A response whose success flag is false shows the server's message, and no
                    // items are added.
                    if(result.getBoolean("success")) {
                        NotificationsFragment.this.totalPages = result.getJSONObject("notifications").getInt("pages");
                        result = result.getJSONObject("notifications");
                        JSONArray results = result.getJSONArray("results");
                        int index;
                        // Items are appended, not replaced; refreshNotifications clears the
                        // adapter first. If parsing fails partway, the entries already parsed stay
                        // in the list.
                        for(index = 0; index < results.length(); ++index) {
                            JSONObject entry = results.getJSONObject(index);
                            NotificationItem item = new NotificationItem();
                            item.setId(entry.getInt("id"));
                            item.setTitle(entry.getString("title"));
                            item.setMessage(entry.getString("message"));
                            item.setLink(entry.getString("link"));
                            item.setAlreadyRead(entry.getBoolean("is_already_read"));
                            item.setFeedback(entry.getBoolean("is_feedback"));
                            item.setForAdmin(entry.getBoolean("is_for_admin"));
                            item.setDate(entry.getString("date"));
                            NotificationsFragment.this.adapter.addItem(item);
                        }

                        // An empty first page reveals the view that refreshNotifications hides
                        // again.
                        if(NotificationsFragment.this.page == 1 && results.length() == 0) {
                            NotificationsFragment.this.requireView().findViewById(2131296741).setVisibility(View.VISIBLE);
                        }
                    } else {
                        ErrorDialogs.showErrorDialog(NotificationsFragment.this.requireContext(), result.getString("message"), false);
                    }
                }
                catch(JSONException e) {
                    ErrorDialogs.showErrorDialog(NotificationsFragment.this.requireContext(), e.getMessage(), false);
                }

                // This runs after both the parsed and the failed cases, so a bad response still
                // releases the next trigger.
                NotificationsFragment.this.loading = false;
                NotificationsFragment.this.progressBar.setVisibility(View.GONE);
                // These steps undo what the nested scroll listener did before a later page: the
                // bottom navigation slides back, the activity's progress view is hidden, and the
                // saved container padding is restored.
                if(NotificationsFragment.this.page > 1 && NotificationsFragment.this.getActivity() != null) {
                    ((BottomNavigationView)NotificationsFragment.this.getActivity().findViewById(2131296864)).animate().translationY(0f).alpha(1f).setListener(null);
                    NotificationsFragment.this.getActivity().findViewById(2131296957).setVisibility(View.GONE);
                    if(NotificationsFragment.this.container != null) {
                        NotificationsFragment.this.container.setPadding(0, 0, 0, NotificationsFragment.this.containerPaddingBottom);
                    }
                }
            }

            public final void onError(String message) {
                if(NotificationsFragment.this.swipeRefresh.isRefreshing()) {
                    NotificationsFragment.this.swipeRefresh.setRefreshing(false);
                }

                // This is captured before the decrement. For example, a failed page 2 drops page
                // to 1, and checking page > 1 afterwards would skip restoring the bottom
                // navigation.
                boolean laterPage = NotificationsFragment.this.page > 1;
                if(NotificationsFragment.this.page == 1) {
                    NotificationsFragment.this.requireView().findViewById(2131296959).setVisibility(View.GONE);
                } else {
                    // Stepping back means the next scroll trigger requests the same page again
                    // instead of skipping it.
                    --NotificationsFragment.this.page;
                }

                ErrorDialogs.showErrorDialog(NotificationsFragment.this.requireContext(), message, false);
                NotificationsFragment.this.loading = false;
                NotificationsFragment.this.progressBar.setVisibility(View.GONE);
                if(laterPage && NotificationsFragment.this.getActivity() != null) {
                    ((BottomNavigationView)NotificationsFragment.this.getActivity().findViewById(2131296864)).animate().translationY(0f).alpha(1f).setListener(null);
                    NotificationsFragment.this.getActivity().findViewById(2131296957).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Does nothing while the fragment is detached. It uses its own requester, so it does not touch
     * the loading flag.
     */
    private void markAsRead(int position, int id) {
        if(this.getActivity() == null) {
        }
        else {
            Map params = this.api.buildRequestParams();
            params.put("id", String.valueOf(id));
            new HttpRequester(this.getActivity()).request(this.api.buildApiUrl("notifications-mark-as-read"), params, new HttpRequester.ResponseCallback() {
                public final void onSuccess(String response) {
                    try {
                        // The list may have been cleared or refreshed while the request ran. So
                        // the item is updated only if the position still exists and still holds
                        // the same id. Errors and unparsable responses leave it unchanged.
                        if(new JSONObject(response).getBoolean("success")
                                && position < NotificationsFragment.this.adapter.getItemCount()
                                && NotificationsFragment.this.adapter.getItem(position).getId() == id) {
                            NotificationItem item = NotificationsFragment.this.adapter.getItem(position);
                            item.setAlreadyRead(true);
                            NotificationsFragment.this.adapter.updateItem(item, position);
                        }
                    }
                    catch(JSONException e) {
                    }
                }

                public final void onError(String message) {
                }
            });
        }
    }

    /**
     * The status goes into the arguments bundle because onCreate refuses to start without it.
     */
    public static NotificationsFragment newInstance(int status) {
        Bundle arguments = new Bundle();
        arguments.putInt("status", status);
        NotificationsFragment fragment = new NotificationsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Setting loading to true here blocks the scroll and refresh triggers until the first-page
     * request made afterwards completes.
     */
    private void resetPaging() {
        this.page = 1;
        this.totalPages = 0;
        this.loading = true;
        this.visibleThreshold = 1;
        this.lastVisiblePosition = 0;
        this.firstVisiblePosition = 0;
    }

    public void refreshNotifications() {
        // While a load is running, a pull to refresh only stops the spinner and keeps the current
        // list.
        if(!this.loading) {
            this.resetPaging();
            this.adapter.clearItems();
            // Hides the empty-list view and shows the first-load view that the success and error
            // callbacks hide.
            this.requireView().findViewById(2131296741).setVisibility(View.GONE);
            this.requireView().findViewById(2131296959).setVisibility(View.VISIBLE);
            this.loadNotifications();
            return;
        }

        this.swipeRefresh.setRefreshing(false);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = this.getArguments();
        // Arguments are absent when the fragment is not built through newInstance, and startup
        // then fails with the exception below.
        if(arguments != null) {
            this.status = arguments.getInt("status");
            this.api = AppManager.getInstance(this.requireContext());
            this.requestClient = new HttpRequester(this.requireActivity());
            this.adapter = new InfoListAdapter();
            this.layoutManager = new LinearLayoutManager(this.requireContext());
            // Paging starts at page 1 with loading set, ready for the request sent from
            // onViewCreated.
            this.resetPaging();
            return;
        }

        throw new RuntimeException("status is null!");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131493100, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        if(this.getActivity() != null) {
            this.container = this.getActivity().findViewById(2131296481);
            // Saved before any later-page load sets the padding to zero, so the callbacks can put
            // it back.
            this.containerPaddingBottom = this.container.getPaddingBottom();
        }

        this.scrollView = view.findViewById(2131296867);
        this.swipeRefresh = view.findViewById(2131297130);
        RecyclerView recyclerView = view.findViewById(2131296977);
        this.progressBar = view.findViewById(2131296957);
        recyclerView.setLayoutManager(this.layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(this.adapter);
        // Builds a detail dialog from the tapped row: it copies the row's icon and shows the title
        // and message.
        this.adapter.setOnItemClickListener((itemView, position) -> {
            NotificationItem item = NotificationsFragment.this.adapter.getItem(position);
            ImageView icon = (ImageView) NotificationsFragment.this.layoutManager.findViewByPosition(position).findViewById(com.w38s.R.id.cardIcon);
            View dialogView = View.inflate(NotificationsFragment.this.requireContext(), 2131492993, null);
            ImageView dialogIcon = dialogView.findViewById(2131296673);
            // The drawable is copied through its constant state, so the dialog gets its own
            // instance. Without a constant state, the dialog keeps its layout's default icon.
            if(icon.getDrawable().getConstantState() != null) {
                dialogIcon.setImageDrawable(icon.getDrawable().getConstantState().newDrawable());
            }

            ((TextView)dialogView.findViewById(2131297170)).setText(item.getTitle());
            ((TextView)dialogView.findViewById(2131296801)).setText(item.getMessage());
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(NotificationsFragment.this.requireContext());
            builder.setView(dialogView);
            Dialog dialog = builder.create();
            // The button listeners are attached once the dialog is showing; they capture the
            // dialog passed to the show listener.
            dialog.setOnShowListener(shownDialog -> {
                dialogView.findViewById(2131296467).setOnClickListener(button -> shownDialog.dismiss());
                // This button dismisses the dialog and then passes the item's link to the app
                // manager.
                dialogView.findViewById(2131296409).setOnClickListener(button -> {
                    shownDialog.dismiss();
                    NotificationsFragment.this.api.handleUrl(item.getLink());
                });
            });
            dialog.show();
            // Only unread items trigger the server call, so reopening a read item sends no
            // request.
            if(!item.isAlreadyRead()) {
                NotificationsFragment.this.markAsRead(position, item.getId());
            }
        });
        this.scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            public final void onScrollChange(NestedScrollView scrolled, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Reached the bottom of the scroll view: load the next page.
                if(scrollY == scrolled.getChildAt(0).getMeasuredHeight() - scrolled.getMeasuredHeight()) {
                    // For example, with 20 items and a last visible index of 19, 20 <= 19 + 1
                    // holds and the next page loads. With a last visible index of 17, 20 <= 18
                    // fails.
                    NotificationsFragment.this.lastVisiblePosition = NotificationsFragment.this.layoutManager.getItemCount();
                    NotificationsFragment.this.firstVisiblePosition = NotificationsFragment.this.layoutManager.findLastVisibleItemPosition();
                    if(NotificationsFragment.this.page < NotificationsFragment.this.totalPages && !NotificationsFragment.this.loading && NotificationsFragment.this.lastVisiblePosition <= NotificationsFragment.this.firstVisiblePosition + NotificationsFragment.this.visibleThreshold) {
                        NotificationsFragment.this.loading = true;
                        NotificationsFragment.this.progressBar.setVisibility(View.VISIBLE);
                        NotificationsFragment.this.progressBar.post(new Runnable() {
                            public final void run() {
                                // Before the request, the container padding is removed, the
                                // activity's progress view is shown, and the bottom navigation
                                // slides down by its own height. The success callback reverses
                                // these steps.
                                NotificationsFragment.this.scrollView.fullScroll(130);
                                ++NotificationsFragment.this.page;
                                if(NotificationsFragment.this.getActivity() != null) {
                                    if(NotificationsFragment.this.container != null) {
                                        NotificationsFragment.this.container.setPadding(0, 0, 0, 0);
                                    }

                                    NotificationsFragment.this.getActivity().findViewById(2131296957).setVisibility(View.VISIBLE);
                                    BottomNavigationView bottomNavigation = NotificationsFragment.this.getActivity().findViewById(2131296864);
                                    bottomNavigation.animate().translationY(bottomNavigation.getHeight()).alpha(1f).setListener(null);
                                }

                                NotificationsFragment.this.loadNotifications();
                            }
                        });
                    }
                }
            }
        });
        // Covers the case where the list is too short to scroll the nested scroll view, so the
        // bottom-reached check above would not fire.
        EndlessScrollListener scrollListener = new EndlessScrollListener(this);
        recyclerView.addOnScrollListener(scrollListener);
        this.swipeRefresh.setOnRefreshListener(() -> refreshNotifications());
        // Loads page 1; loading is already true from resetPaging, so the triggers wait for this
        // response.
        this.loadNotifications();
        ((InfoActivity)this.requireActivity()).setInfoFragment(this);
    }
}
