/*
 * Shows a paged balance history inside BalanceActivity. Each request to the app's "get" API
 * fetches one page, and its rows are appended to a TransactionAdapter. loadHistory is the only
 * request path: onViewCreated calls it for page 1, the scroll listener calls it after raising
 * page, and reload resets paging and creates a new adapter before calling it. The page, totalPages
 * and loading fields are shared by the scroll listener and the response callbacks. loading stops a
 * second page request from starting while one is still running. Each response also updates the
 * activity's balance text and, when the callback flag is set, the activity's bottom menu.
 */
package app.ui;

import app.ui.adapters.TransactionAdapter;

import app.dialog.ErrorDialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.config.AppManager;
import app.config.KeyValue;
import app.config.NavItem;

import androidx.recyclerview.widget.DividerItemDecoration;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.w38s.BalanceActivity;
import com.w38s.R;

import app.navigation.HttpRequester;

import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceHistoryFragment extends Fragment {
    private TransactionAdapter adapter;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Built once in onViewCreated and reused by every loadHistory call. Keys put by an earlier
     * call stay in the map, and only the page key is rewritten each time.
     */
    private Map params;
    private TextView balanceText;
    private AppManager session;
    private ShimmerFrameLayout shimmerLayout;
    private RecyclerView recyclerView;
    private LinearLayout emptyLayout;

    private String type;
    private KeyValue searchModel;

    /**
     * Comes from the "callback" argument. When true, each request also asks for bottom_menu and
     * the raw response is passed to BalanceActivity, so the host activity must be a
     * BalanceActivity.
     */
    private boolean hasCallback;

    /**
     * Current page, starting at pageStart. totalPages stays 0 until a successful response sets it,
     * and while it is 0 the scroll listener never pages.
     */
    private int page;
    private int totalPages;
    /**
     * Set by the scroll listener before it requests a later page, and cleared by both callbacks.
     */
    private boolean loading;
    private final int pageStart = 1;
    /**
     * The scroll listener stores the adapter's item count here and the last visible position in
     * lastVisibleItem.
     */
    private int firstVisibleItem;
    private int lastVisibleItem;

    public BalanceHistoryFragment() {


    }

    /**
     * Sends one request for the current page, so callers must set page first. Page 1 hides the
     * list and the empty view behind the shimmer, while later pages only append rows. All other UI
     * changes happen in the asynchronous callbacks.
     */
    private void loadHistory() {
        if(getActivity() == null)
            return;

        if(page == 1) {
            if(! shimmerLayout.isShimmerStarted()) {
                shimmerLayout.stopShimmer();
            }

            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            shimmerLayout.setVisibility(View.VISIBLE);
        }

        // Set request parameters
        if(! searchModel.getKey().isEmpty()) {
            // An empty key or value sends no bound. A non-empty key is sent as dari_tanggal and a
            // non-empty value as ke_tanggal.
            params.put("requests[balance_history][dari_tanggal]", searchModel.getKey());
        }

        if(! searchModel.getValue().isEmpty()) {
            params.put("requests[balance_history][ke_tanggal]", searchModel.getValue());
        }

        // The type "all" adds no jenis filter. type must not be null, because equals is called on
        // it.
        if(! type.equals("all")) {
            params.put("requests[balance_history][jenis]", type);
        }

        // The page is sent as a decimal string, for example page 3 becomes "3".
        params.put("requests[balance_history][page]", String.valueOf(page));

        // Request balance data
        params.put("requests[0]", "balance");

        // Request bottom menu
        if(hasCallback) {
            params.put("requests[1]", "bottom_menu");
        }

        // Send request
        HttpRequester api = new HttpRequester(getActivity());

        // Both callbacks run later and may arrive after the fragment is detached, which is why
        // each of them checks getActivity().
        api.request(session.buildApiUrl("get"), params, new HttpRequester.ResponseCallback() {
            @Override
            public void onSuccess(String result) {

                // The bottom menu is skipped if the fragment has been detached by the time the
                // response arrives.
                if(hasCallback && getActivity() != null) {
                    // The bottom-menu data arrives in the same response, so the whole raw result
                    // string is handed to the activity.
                    BalanceActivity activity = (BalanceActivity) getActivity();
                    activity.applyBottomMenu(result);
                }

                // The refresh indicator and the loading flag are reset before the detach check, so
                // a late response still unblocks paging.
                if(refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }

                loading = false;

                if(getActivity() == null) {
                    return;
                }

                shimmerLayout.stopShimmer();
                shimmerLayout.setVisibility(View.GONE);

                try {
                    JSONObject resp = new JSONObject(result);

                    if(resp.getBoolean("success")) {
                        JSONObject history = resp.getJSONObject("balance_history");

                        // Update balance data
                        balanceText.setText(
                                resp.getJSONObject("balance")
                                    .getJSONObject("results")
                                    .getString("balance_str")
                        );

                        // Stored for the scroll listener, which stops paging once page reaches
                        // this count.
                        totalPages = history.getInt("pages");

                        JSONArray results = history.getJSONArray("results");

                        if(results.length() > 0) {
                            for(int i=0; i<results.length(); i++) {
                                JSONObject item = results.getJSONObject(i);

                                // Each row is carried in a NavItem: id goes into position, debet
                                // into title, kredit into icon, saldo_akhir into link, keterangan
                                // into badge and tanggal into description.
                                NavItem model = new NavItem();
                                model.setPosition(item.getInt("id"));
                                model.setTitle(item.getString("debet"));
                                model.setIcon(item.getString("kredit"));
                                model.setLink(item.getString("saldo_akhir"));
                                model.setBadge(item.getString("keterangan"));
                                model.setDescription(item.getString("tanggal"));

                                adapter.addItem(model);
                            }

                            // Visibility is switched only for the first page, since later pages
                            // append to a list that is already showing.
                            if(page == pageStart) {
                                emptyLayout.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            // An empty later page leaves the rows already shown in place.
                            if(page == pageStart) {
                                recyclerView.setVisibility(View.GONE);
                                emptyLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    else {
                        // API failed
                        if(page == pageStart && getContext() != null) {
                            // A failed first page switches to the empty view; a failed later page
                            // keeps the rows already shown.
                            recyclerView.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }

                        // Show API error message
                        if(getContext() != null) {
                            ErrorDialogs.showErrorDialog(getContext(), resp.getString("message"), true);
                        }
                    }
                }
                catch (JSONException e) {
                    if(page == pageStart && getContext() != null) {
                        recyclerView.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                    }

                    // Show API error message
                    if(getContext() != null) {
                        // Covers a malformed body and a missing key in an otherwise successful
                        // response. The dialog gets false here, where the API-failure branch
                        // passes true.
                        ErrorDialogs.showErrorDialog(getContext(), Objects.requireNonNull(e.getMessage()), false);
                    }
                }

                // Show bottom menu
                if(page > 1) {
                    // For later pages, the scroll listener slid the bottom navigation away and
                    // showed loading_bar; this undoes both.
                    getActivity().findViewById(R.id.bottom_navigation).animate().translationY(0).alpha(1.0f).setListener(null);
                    getActivity().findViewById(R.id.loading_bar).setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String result) {
                if(refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }

                loading = false;

                if(getActivity() == null) {
                    return;
                }

                // Only the first page uses the shimmer, so only the first page switches to the
                // empty view.
                if(page == pageStart && getContext() != null) {
                    shimmerLayout.stopShimmer();
                    shimmerLayout.setVisibility(View.GONE);

                    recyclerView.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }

                if(getContext() != null) {
                    ErrorDialogs.showErrorDialog(getContext(), result, false);
                }

                // Show bottom menu
                if(page > 1) {
                    getActivity().findViewById(R.id.bottom_navigation).animate().translationY(0).alpha(1.0f).setListener(null);
                    getActivity().findViewById(R.id.loading_bar).setVisibility(View.GONE);
                    // A failed request for page 3, for example, leaves page at 2, so the next
                    // scroll asks for page 3 again.
                    page--;
                }
            }
        });
    }

    /**
     * Packs the arguments that onCreate requires. The key and value of dates become the date
     * filters, and isActivity becomes the callback flag.
     */
    public static BalanceHistoryFragment newInstance(String type, KeyValue dates, boolean isActivity) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putSerializable("searchModel", dates);
        bundle.putBoolean("callback", isActivity);

        BalanceHistoryFragment fragment = new BalanceHistoryFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Resets paging and loads page 1 into a new adapter. The adapter field is replaced before
     * loadHistory runs, so the response adds its rows to the new adapter rather than the old one.
     */
    private void reload() {
        page = pageStart;
        loading = false;
        totalPages = 0;
        lastVisibleItem = 0;
        firstVisibleItem = 0;

        emptyLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        shimmerLayout.startShimmer();

        adapter = new TransactionAdapter();
        loadHistory();
        recyclerView.setAdapter(null);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset params
        page = pageStart;
        loading = false;
        totalPages = 0;
        lastVisibleItem = 0;
        firstVisibleItem = 0;

        // Create API Session object
        session = AppManager.getInstance(getContext());

        // Get fragment state params
        Bundle state = getArguments();

        if(state == null) {
            // Arguments are required, because type and searchModel are used by every loadHistory
            // call.
            throw new RuntimeException("Arguments must be provided.");
        }

        type = state.getString("type");
        searchModel = (KeyValue) state.getSerializable("searchModel");
        hasCallback = state.getBoolean("callback");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_balance_history, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        refreshLayout = view.findViewById(R.id.refresh_layout);

        params = session.buildRequestParams();

        // The balance text is part of the activity's layout, not the fragment's, so it is looked
        // up through requireActivity().
        balanceText = requireActivity().findViewById(R.id.balance);

        // Data list
        shimmerLayout = view.findViewById(R.id.shimmer_layout);
        recyclerView = view.findViewById(R.id.list_container);
        emptyLayout = view.findViewById(R.id.empty_layout);

        // Created before loadHistory runs, because the response callback adds rows through this
        // field.
        adapter = new TransactionAdapter();

        loadHistory();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);

        recyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), RecyclerView.VERTICAL));
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if(getActivity() == null) {
                    return;
                }

                // For example, with 20 rows loaded and position 19 the last one visible, 20 <= 19
                // + 1 holds and the next page loads. With position 17 the last one visible, it
                // does not.
                firstVisibleItem = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // Paging also waits while a pull-to-refresh is running and stops once page reaches
                // totalPages.
                if(!refreshLayout.isRefreshing() && page < totalPages && !loading && firstVisibleItem <= (lastVisibleItem + pageStart)){
                    loading = true;
                    // The page is bumped before the request is sent, and it is rolled back if
                    // the request fails with a network error.
                    page++;

                    // Show loading animation
                    getActivity().findViewById(R.id.loading_bar).setVisibility(View.VISIBLE);

                    BottomNavigationView menu = getActivity().findViewById(R.id.bottom_navigation);
                    // Slides the bottom navigation down by its own height while the page loads;
                    // the callbacks slide it back.
                    menu.animate().translationY(menu.getHeight()).alpha(1.0f).setListener(null);

                    // Load and paste new data
                    loadHistory();
                }
            }
        });

        // Set on refresh listener
        refreshLayout.setOnRefreshListener(this::reload);

        // Try Again button
        view.findViewById(R.id.try_again).setOnClickListener(vv -> {
            // Showing the indicator first lets the response callbacks clear it, just as they do
            // after a pull-to-refresh.
            refreshLayout.setRefreshing(true);
            reload();
        });

    }
}
