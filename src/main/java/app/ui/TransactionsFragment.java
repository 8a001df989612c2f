/*
 * Shows a paged list of transactions fetched from the server, filtered by a status string and a
 * LabelSet of search fields passed as arguments. onViewCreated builds the request parameters once,
 * loads page 1 and adds a scroll listener that asks for the next page when the last item is on
 * screen and more pages remain. Swipe-to-refresh and the retry button call resetList, which starts
 * again from page 1 with a new adapter. loadTransactions adds the filters to the shared
 * requestParams map and posts it; the callbacks append rows, update totalPages and switch between
 * the shimmer placeholder, the list and the empty layout. The host must be a TransactionsActivity,
 * which also gets the raw response when the bottom menu is requested.
 */
package app.ui;

import app.ui.adapters.BadgeAdapter;

import app.dialog.ErrorDialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.config.Transaction;
import app.config.AppManager;
import app.config.LabelSet;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.w38s.R;
import com.w38s.TransactionsActivity;

import app.navigation.HttpRequester;

import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.recyclerview.widget.DividerItemDecoration;

public class TransactionsFragment extends Fragment {
    private final int pageSize = 1;
    /**
     * When set, every request also asks for the bottom menu and each successful response is passed
     * to the host activity.
     */
    private boolean showBottomMenu = false;
    private BadgeAdapter.OnItemClickListener itemListener;
    private AppManager settings;
    private BadgeAdapter adapter;
    /**
     * Built once per view and reused by every request, so keys put by one request stay in the map
     * for the next; the page key is overwritten each time.
     */
    private Map requestParams;
    private RecyclerView recyclerView;
    private LinearLayout emptyLayout;
    /**
     * 1-based page of the latest request; the callbacks use it to tell the first load from later
     * ones.
     */
    private int page;
    /**
     * Page count from the last successful response; 0 until then, which keeps the scroll listener
     * from loading more.
     */
    private int totalPages;
    /**
     * True while a next-page request is pending, so further scrolling does not start another.
     */
    private boolean loading;
    /**
     * Holds the layout manager's item count, set by the scroll listener.
     */
    private int firstVisiblePosition;
    private int lastVisiblePosition;
    private SwipeRefreshLayout swipeRefresh;
    private String status;
    private LabelSet searchModel;
    private ShimmerFrameLayout shimmerLayout;

    public static TransactionsFragment newInstance(String status, LabelSet searchModel, boolean getBottomMenu) {
        Bundle args = new Bundle();
        args.putSerializable("status", status);
        args.putSerializable("searchModel", searchModel);
        args.putBoolean("getBottomMenu", getBottomMenu);
        TransactionsFragment fragment = new TransactionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Resets paging and swaps in a new adapter, so rows from earlier pages are dropped; the
     * callback adds rows through the adapter field, so they reach this new adapter even though the
     * request starts before it is attached.
     */
    private void resetList() {
        page = 1;
        loading = false;
        totalPages = 0;
        lastVisiblePosition = 0;
        firstVisiblePosition = 0;

        emptyLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        // The shimmer placeholder runs while page 1 loads and is stopped by the callbacks.
        shimmerLayout.startShimmer();

        adapter = new BadgeAdapter(settings.shouldShowProductImage());
        adapter.setListener(itemListener);
        loadTransactions();
        recyclerView.setAdapter(null);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same paging defaults as resetList, set before any view exists.
        page = 1;
        loading = false;
        totalPages = 0;
        lastVisiblePosition = 0;
        firstVisiblePosition = 0;

        settings = AppManager.getInstance(getContext());

        Bundle bundle = getArguments();

        // Arguments are set only by newInstance; without them the fragment fails here.
        if (bundle != null) {
            status = bundle.getString("status");
            searchModel = (LabelSet) bundle.getSerializable("searchModel");
            showBottomMenu = bundle.getBoolean("getBottomMenu");
        } else {
            throw new RuntimeException("Arguments cannot be null");
        }

        // Built once and reused by every adapter that onViewCreated and resetList create.
        itemListener = new BadgeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, Transaction transaction) {
                ((TransactionsActivity) requireActivity()).showTransactionDetail(view, transaction);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_transactions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        // loadTransactions adds its keys to this same map on every request.
        requestParams = settings.buildRequestParams();

        shimmerLayout = view.findViewById(R.id.shimmer_view_container);
        recyclerView = view.findViewById(R.id.recycler_view);
        emptyLayout = view.findViewById(R.id.empty_layout);

        // Create an adapter and supply the data to be displayed.
        adapter = new BadgeAdapter(settings.shouldShowProductImage());

        adapter.setListener(itemListener);

        // Started before the list has its layout manager and adapter; the rows arrive later
        // through the callback.
        loadTransactions();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), LinearLayoutManager.VERTICAL));

        // Connect the adapter with the recycler view.
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView privateRecyclerView, int dx, int dy) {
                super.onScrolled(privateRecyclerView, dx, dy);

                // Load the next page once the end of the list is reached
                if (getActivity() != null) {
                    // Item count compared with the last visible position: 20 items with position
                    // 19 visible gives 20 > 20, false, so page 2 is requested.
                    firstVisiblePosition = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                    // Nothing loads during a refresh, while a page is pending, or once page
                    // reaches totalPages; with totalPages still 0 nothing loads at all.
                    if (!swipeRefresh.isRefreshing() && page < totalPages && !loading) {
                        if (!(firstVisiblePosition > lastVisiblePosition + 1)) {
                            loading = true;
                            page++;
                            // Shows the activity's progress view and slides the bottom navigation
                            // down by its height; the callbacks undo both when page is above 1.
                            getActivity().findViewById(R.id.progress).setVisibility(View.VISIBLE);
                            BottomNavigationView bottomNavigationView = getActivity().findViewById(R.id.bottom_navigation);
                            bottomNavigationView.animate().translationY(bottomNavigationView.getHeight()).alpha(1.0f).setListener(null);
                            loadTransactions();
                        }
                    }
                }
            }
        });

        // Swiping already shows the refresh spinner, which the callbacks clear when the request
        // ends.
        swipeRefresh.setOnRefreshListener(this::resetList);
        // Retry turns the spinner on first so the same callbacks clear it.
        view.findViewById(R.id.retry_button).setOnClickListener((v) -> {
            swipeRefresh.setRefreshing(true);
            resetList();
        });
    }

    /**
     * Returns early once detached, since the request and its callbacks need the activity.
     */
    private void loadTransactions() {
        if (getActivity() == null) {
            return;
        }

        // On the first page the list and empty layout are hidden behind the shimmer until a
        // response arrives.
        if (page == 1) {
            if (!shimmerLayout.isShimmerStarted()) {
                shimmerLayout.stopShimmer();
            }
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            shimmerLayout.setVisibility(View.VISIBLE);
        }

        // Each non-empty search field becomes a key: label as produk, hint as sid, prefix as
        // dari_tanggal and suffix as ke_tanggal; empty fields add nothing.
        if (!searchModel.getLabel().isEmpty()) {
            requestParams.put("requests[transactions][produk]", searchModel.getLabel());
        }

        if (!searchModel.getHint().isEmpty()) {
            requestParams.put("requests[transactions][sid]", searchModel.getHint());
        }

        if (!searchModel.getPrefix().isEmpty()) {
            requestParams.put("requests[transactions][dari_tanggal]", searchModel.getPrefix());
        }

        if (!searchModel.getSuffix().isEmpty()) {
            requestParams.put("requests[transactions][ke_tanggal]", searchModel.getSuffix());
        }

        // The status all sends no status filter.
        if (!status.equals("all")) {
            requestParams.put("requests[transactions][status]", status);
        }

        // Sent as a string, e.g. page 3 becomes "3".
        requestParams.put("requests[transactions][page]", String.valueOf(page));

        if (showBottomMenu) {
            requestParams.put("requests[1]", "bottom_menu");
        }

        // Both callbacks read page, adapter and the views from the fields when the response
        // arrives, not when the request was made.
        new HttpRequester(getActivity()).request(settings.buildApiUrl("get"), requestParams, new HttpRequester.ResponseCallback() {
            @Override
            public void onSuccess(String response) {

                // Passed on before parsing, so the host gets the response even when success is
                // false or the JSON fails to parse.
                if (showBottomMenu && getActivity() != null) {
                    ((TransactionsActivity) requireActivity()).handleBottomMenuResponse(response);
                }

                // The spinner is cleared on every response, whichever path follows.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                // Cleared before parsing, so a bad response does not block later scroll loads.
                loading = false;

                if (getActivity() != null) {
                    shimmerLayout.stopShimmer();
                    shimmerLayout.setVisibility(View.GONE);
                    JSONObject res;
                    try {
                        res = new JSONObject(response);
                        if (res.getBoolean("success")) {
                            JSONObject transactions = res.getJSONObject("transactions");
                            // totalPages is refreshed from every successful response and bounds
                            // the scroll listener.
                            totalPages = transactions.getInt("pages");
                            JSONArray transactionsArray = transactions.getJSONArray("results");
                            if (transactionsArray.length() > 0) {
                                for (int i = 0; i < transactionsArray.length(); i++) {
                                    // Rows are appended in response order; for later pages they
                                    // follow the rows already shown.
                                    adapter.addItem(Transaction.fromJson(getContext(), transactionsArray.getJSONObject(i)));
                                }

                                // Visibility switches only on page 1; later pages leave the list
                                // as it is.
                                if (page == 1) {
                                    emptyLayout.setVisibility(View.GONE);
                                    recyclerView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // An empty first page shows the empty layout; an empty later page
                                // changes nothing on screen.
                                if (page == 1) {
                                    recyclerView.setVisibility(View.GONE);
                                    emptyLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            // success false shows the server's message in an error dialog for any
                            // page, and on page 1 also the empty layout.
                            if (page == 1) {
                                if (getContext() != null) {
                                    recyclerView.setVisibility(View.GONE);
                                    emptyLayout.setVisibility(View.VISIBLE);
                                }
                            }

                            if (getContext() != null) {
                                ErrorDialogs.showErrorDialog(getContext(), res.getString("message"), true);
                            }
                        }
                    } catch (JSONException e) {
                        // A parse failure is handled like success false but shows the exception's
                        // message with the flag false.
                        if (page == 1) {
                            if (getContext() != null) {
                                recyclerView.setVisibility(View.GONE);
                                emptyLayout.setVisibility(View.VISIBLE);
                            }
                        }

                        if (getContext() != null) {
                            // requireNonNull throws NullPointerException if the exception carries
                            // no message.
                            ErrorDialogs.showErrorDialog(getContext(), Objects.requireNonNull(e.getMessage()), false);
                        }
                    }

                    // After a later page, the bottom navigation slides back and the progress view
                    // hides, undoing the scroll listener's changes.
                    if (page > 1) {
                        BottomNavigationView bottomNavigationView = getActivity().findViewById(R.id.bottom_navigation);
                        bottomNavigationView.animate().translationY(0).alpha(1.0f).setListener(null);
                        getActivity().findViewById(R.id.progress).setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onError(String message) {
                // Transport errors clear the spinner and loading first, then handle the views like
                // a failed response.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                loading = false;

                // On page 1 the shimmer gives way to the empty layout; any page shows the error
                // message.
                if (getActivity() != null) {
                    if (page == 1) {
                        if (getContext() != null) {
                            shimmerLayout.stopShimmer();
                            shimmerLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    if (getContext() != null) {
                        ErrorDialogs.showErrorDialog(getContext(), message, false);
                    }

                    // After a later page, the bottom navigation and progress view return to their
                    // normal state.
                    if (page > 1) {
                        BottomNavigationView bottomNavigationView = getActivity().findViewById(R.id.bottom_navigation);
                        bottomNavigationView.animate().translationY(0).alpha(1.0f).setListener(null);
                        getActivity().findViewById(R.id.progress).setVisibility(View.GONE);
                    }
                }
            }
        });
    }
}
