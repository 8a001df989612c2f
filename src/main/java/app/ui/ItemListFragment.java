/*
 * Shows a list of models in a RecyclerView, either as a one-column list or as a grid, with an
 * empty-state layout. newInstance packs the models, the list flag and a LayoutConfig into the
 * arguments, and onCreate unpacks them. onViewCreated picks the layout manager and, when models
 * exist, calls setupList to build a ProductGridAdapter. Tapping a product opens it through
 * BottomMenuNavigator, and the empty layout's browse button is forwarded to an optional
 * ActionListener. setListView can switch modes after the view exists.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.LayoutConfig;

import app.navigation.BottomMenuNavigator;

import app.ui.adapters.ProductGridAdapter;

import com.w38s.R;

import java.util.ArrayList;

/**
 * New instances of this fragment can be obtained using:
 * ItemListFragment.newInstance(...)
 */
public class ItemListFragment extends Fragment {
    /**
     * Read when the browse button is clicked, so it can be set before or after the view is
     * created.
     */
    private ActionListener clickListener;

    // Layout Options
    private boolean isListView = false;

    private RecyclerView recyclerView;
    private LinearLayout emptyLayout;

    /**
     * Grid mode reads its column count from here, so it must not be null when isListView is false.
     */
    private LayoutConfig options;

    private ArrayList models;

    private ProductGridAdapter adapter;

    public ItemListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ItemListFragment.
     */
    public static ItemListFragment newInstance(ArrayList models, boolean isListView, LayoutConfig opts) {
        Bundle args = new Bundle();
        args.putSerializable("models", models);
        args.putBoolean("isListView", isListView);
        args.putSerializable("options", opts);

        ItemListFragment fragment = new ItemListFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Replaces the adapter, wires product taps and the browse button, and keeps the empty layout
     * in step with the adapter's contents.
     */
    private void setupList(ArrayList items) {
        adapter = new ProductGridAdapter(items, isListView, options);
        adapter.setOnProductClickListener(model -> {
            BottomMenuNavigator.openMenuItem(requireActivity(), false, model, false);
        });
        recyclerView.setAdapter(adapter);

        emptyLayout.findViewById(R.id.empty_browse_btn).setOnClickListener(v -> {
            if(clickListener != null) {
                clickListener.onClick(v);
            }
        });

        // Only whole-data-set changes reach onChanged, and item-range notifications leave the
        // empty layout as it is. Nothing is checked at setup, so the empty layout keeps its
        // inflated visibility until the first such change.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                if(adapter.getItemCount() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                }
                else {
                    emptyLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get fragment state params
        Bundle state = getArguments();

        // Without arguments, models and options stay null and the list flag stays false. No
        // adapter is then built, and grid mode fails on the null options.
        if(state != null) {
            models = (ArrayList) state.getSerializable("models");
            isListView = state.getBoolean("isListView");
            options = (LayoutConfig) state.getSerializable("options");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_item_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        requireView().requestLayout();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Empty list message
        emptyLayout = view.findViewById(R.id.empty_list_layout);

        // Data list
        recyclerView = view.findViewById(R.id.list_container);

        if(isListView) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
        else {
            // The grid column count comes from the LayoutConfig passed to newInstance.
            recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), options.getGridColumns()));
        }

        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);

        // With null models, setupList is skipped and getAdapter keeps returning null.
        if(models != null) {
            setupList(models);
        }
    }

    /**
     * Returns null until setupList has run.
     */
    public ProductGridAdapter getAdapter() {
        return adapter;
    }

    /**
     * Before the view exists, only the flag is stored, and onViewCreated later applies it.
     * Afterwards, the layout manager and the adapter's mode are switched right away.
     */
    public void setListView(boolean list) {
        isListView = list;

        if(recyclerView != null && adapter != null) {
            // New recycler list
            if(list) {
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
            else {
                // Grid mode here uses a fixed three columns, not options.getGridColumns().
                recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 3));
            }

            // New recycler item template
            adapter.setGridMode(list);
        }
    }

    /**
     * Returns this so the call can be chained after newInstance.
     */
    public ItemListFragment setClickListener(ActionListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public interface ActionListener {
        void onClick(View v);
    }
}
