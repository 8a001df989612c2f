/*
 * Lists notifications of one status in an InfoListAdapter inside a NestedScrollView, loading them
 * page by page from the "get" API. loadNotifications is the only fetch path. Page 1 is loaded at
 * the end of onViewCreated and on pull-to-refresh, and later pages by either the scroll view's
 * bottom check or NotificationScrollListener. Both triggers share the page, totalPages and loading
 * fields. loading is true from resetPaging until a response arrives, so neither trigger fires
 * twice. Tapping a row opens a details dialog and, for an unread row, asks the server to mark it
 * read.
 */
package app.ui;

import app.ui.adapters.InfoListAdapter;

import app.dialog.ErrorDialogs;
import app.dialog.ThemedAlertBuilder;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.config.AppManager;
import app.config.NotificationItem;

import app.navigation.HttpRequester;

import com.w38s.R;

import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.recyclerview.widget.DividerItemDecoration;

public class NotificationsFragment extends Fragment {
    /**
     * Taken from the "status" argument and sent with every page request.
     */
    private int status;
    private InfoListAdapter adapter;

    private HttpRequester api;
    private AppManager session;

    private SwipeRefreshLayout refreshLayout;
    /**
     * Package-private so NotificationScrollListener can drive paging with the same view and
     * fields.
     */
    NestedScrollView scrollView;
    ProgressBar progressBar;
    private LinearLayoutManager layoutManager;

    int page;
    int totalPages;
    boolean loading;
    /**
     * Set to 1 by resetPaging. The next page loads once the item count is at most the last visible
     * position plus this value.
     */
    private int visibleThreshold;
    private int firstVisibleItem;
    private int lastVisibleItem;

    // Function will load notifications from API
    final void loadNotifications() {
        // A new map is built on every call, so no keys carry over between pages.
        Map params = session.buildRequestParams();

        // Set request params
        params.put("requests[notifications][status]", String.valueOf(status));
        params.put("requests[notifications][page]", String.valueOf(page));

        // The view at request time. Responses are dropped when getView() returns anything else,
        // for example after the view is destroyed or recreated.
        final View root = getView();

        api.request(session.buildApiUrl("get"), params, new HttpRequester.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                if(getView() != root) {
                    return;
                }

                // Stop refreshing UI
                if(refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }

                // The full-screen loader covers only the first page; later pages show progressBar
                // instead.
                if(page == 1) {
                    // Hide loader if it's first page
                    requireView().findViewById(R.id.loading_layout).setVisibility(View.GONE);
                }

                // Handle JSON response
                try {
                    JSONObject json = new JSONObject(result);

                    if (json.getBoolean("success")) {
                        // Stored for both paging triggers, which stop once page reaches this
                        // count.
                        totalPages = json.getJSONObject("notifications").getInt("pages");
                        JSONArray results = json.getJSONObject("notifications").getJSONArray("results");

                        for (int i = 0; i < results.length(); i++) {
                            JSONObject item = results.getJSONObject(i);

                            // Notification item
                            NotificationItem model = new NotificationItem();
                            model.setId(item.getInt("id"));
                            model.setTitle(item.getString("title"));
                            model.setMessage(item.getString("message"));
                            model.setLink(item.getString("link"));
                            model.setAlreadyRead(item.getBoolean("is_already_read"));
                            model.setFeedback(item.getBoolean("is_feedback"));
                            model.setForAdmin(item.getBoolean("is_for_admin"));
                            model.setDate(item.getString("date"));

                            // Add item to display
                            adapter.addItem(model);
                        }

                        // The empty message appears only when the first page has no rows, and the
                        // pull-to-refresh handler hides it again.
                        if (page == 1 && results.length() == 0) {
                            // Show empty message
                            requireView().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        // Show API error message
                        ErrorDialogs.showErrorDialog(requireView().getContext(), json.getString("message"), false);
                    }
                }
                catch (JSONException e) {
                    ErrorDialogs.showErrorDialog(requireView().getContext(), Objects.requireNonNull(e.getMessage()), false);
                }

                // Cleared after the response is handled, whatever the outcome, so paging can
                // resume.
                loading = false;

                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String result) {
                if(getView() != root) {
                    return;
                }

                if(refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }

                if(page == 1) {
                    // Hide loader if it's first page
                    requireView().findViewById(R.id.loading_layout).setVisibility(View.GONE);
                }
                else {
                    // A failed page 3, for example, sets page back to 2, so the next trigger asks
                    // for page 3 again.
                    page--;
                }

                ErrorDialogs.showErrorDialog(requireView().getContext(), result, false);

                loading = false;

                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void markAsRead(int pos, int id) {
        if(getActivity() == null) {
            return;
        }

        // Uses its own session and requester rather than the fields, so it also works if called
        // before onCreate has set them.
        AppManager session = AppManager.getInstance(getContext());

        // Set request parameters
        Map params = session.buildRequestParams();
        params.put("id", String.valueOf(id));

        HttpRequester api = new HttpRequester(getActivity());

        api.request(session.buildApiUrl("notifications-mark-as-read"), params, new HttpRequester.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject response = new JSONObject(result);

                    if (response.getBoolean("success")) {
                        // Set item as already read
                        NotificationItem model = adapter.getItem(pos);
                        model.setAlreadyRead(true);

                        adapter.updateItem(model, pos);
                    }
                }
                catch (JSONException e) {
                    // Ignored
                }
            }

            @Override
            public void onError(String result) {
                // Ignored
            }
        });
    }

    public NotificationsFragment() {
    }

    public static NotificationsFragment newInstance(int status) {
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);

        NotificationsFragment fragment = new NotificationsFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Starts at page 1 with loading set to true, which blocks both scroll triggers until the first
     * response clears it.
     */
    private void resetPaging() {
        page = 1;
        totalPages = 0;

        loading = true;

        visibleThreshold = 1;

        firstVisibleItem = 0;
        lastVisibleItem = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = AppManager.getInstance(getContext());
        api = new HttpRequester(requireActivity());

        adapter = new InfoListAdapter();
        layoutManager = new LinearLayoutManager(getContext());

        resetPaging();

        // Get fragment state params
        Bundle state = getArguments();

        if(state == null) {
            // Arguments are required, because status is sent with every request.
            throw new RuntimeException("status is null");
        }

        status = state.getInt("status");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notifications, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        scrollView = view.findViewById(R.id.scroll_container);
        refreshLayout = view.findViewById(R.id.refresh_layout);

        RecyclerView recyclerView = view.findViewById(R.id.list_container);
        progressBar = view.findViewById(R.id.loading_bar);

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), RecyclerView.VERTICAL));

        recyclerView.setAdapter(adapter);

        // List view item click
        adapter.setOnItemClickListener((v, pos) -> {
            // Builds the details dialog from the tapped row's model and its on-screen icon.
            NotificationItem model = adapter.getItem(pos);

            View toElem = layoutManager.findViewByPosition(pos);
            // The row's view comes from the layout manager, so the tapped row must currently be
            // laid out.
            ImageView srcImg = toElem.findViewById(R.id.cardIcon);

            View container = View.inflate(getContext(), R.layout.dialog_notif_details, null);

            ImageView destImg = container.findViewById(R.id.icon_image);

            // Get dialog icon
            if(srcImg.getDrawable().getConstantState() != null) {
                // newDrawable gives the dialog its own drawable built from the row icon's shared
                // state, not the same object the row uses.
                Drawable drawable = srcImg.getDrawable().getConstantState().newDrawable();
                destImg.setImageDrawable(drawable);
            }

            TextView notifTitle = container.findViewById(R.id.notif_title);
            notifTitle.setText(model.getTitle());

            TextView notifBody = container.findViewById(R.id.notif_body);
            notifBody.setText(model.getMessage());

            TextView notifTime = container.findViewById(R.id.notif_time);
            notifTime.setText(model.getDate());

            ThemedAlertBuilder dialog = new ThemedAlertBuilder(view.getContext());

            dialog.setView(container);

            dialog.setPositiveButton(R.string.close_btn, (dialogInterface, i) -> {
                // Close dialog
            });

            // More info button opens the notification link
            dialog.setNegativeButton(R.string.more_info_btn, (dialogInterface, j) -> {
                // Open link
                session.handleUrl(model.getLink());
            });

            dialog.create().show();

            // The read request goes out after the dialog opens, and only for rows not yet marked
            // read.
            if(! model.isAlreadyRead()) {
                markAsRead(pos, model.getId());
            }
        });

        // Scroll view scrolling listener (for paging)
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v1, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // True only at the very bottom: with content 2400 tall and a viewport 1600 tall, this
            // matches at scrollY 800.
            if (scrollY == ( v1.getChildAt(0).getMeasuredHeight() - v1.getMeasuredHeight() )) {
                firstVisibleItem = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // For example, with 10 items and position 9 the last one visible, 10 <= 9 + 1
                // holds and the next page loads.
                if(page < totalPages && !loading && firstVisibleItem <= (lastVisibleItem + visibleThreshold)){
                    loading = true;

                    progressBar.setVisibility(View.VISIBLE);

                    // Scroll to bottom of page
                    progressBar.post(() -> {
                        scrollView.fullScroll(View.FOCUS_DOWN);

                        page++;

                        // Load and paste new data
                        loadNotifications();
                    });
                }
            }
        });

        // RecyclerView item scrolling listener (for paging)
        recyclerView.addOnScrollListener(new NotificationScrollListener(this));

        // Set refresh listener
        refreshLayout.setOnRefreshListener(() -> {
            // While a request is running, the refresh is refused and its indicator cleared, so two
            // first-page loads never overlap.
            if(!loading) {
                resetPaging();

                // Clear adapter items
                adapter.clearItems();

                view.findViewById(R.id.empty_layout).setVisibility(View.GONE);

                view.findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);

                loadNotifications();
            }
            else {
                refreshLayout.setRefreshing(false);
            }
        });

        // The adapter and layout manager are created in onCreate and outlive the view. A recreated
        // view therefore clears rows left from the old one before loading page 1 again.
        resetPaging();
        adapter.clearItems();

        loadNotifications();
    }
}
