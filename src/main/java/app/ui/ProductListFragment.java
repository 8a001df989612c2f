/*
 * Shows a searchable grid or list of products that arrive as a serialized fragment argument,
 * ordered by a sort setting kept in AppManager. newInstance stores the list, onCreate reads it
 * back, and onViewCreated sorts it, feeds each item to a ColoredVoucherAdapter and wires the
 * search box, sort toggle and list-mode button. Tapping a product hands it to the host
 * OrderActivityV3's edit dialog, so the fragment must be attached to that activity. The grid or
 * list choice is saved under the list_mode preference and read again each time the view is
 * created.
 */
package app.ui;

import androidx.core.content.ContextCompat;

import app.ui.adapters.ColoredVoucherAdapter;
import app.ui.adapters.VoucherAdapter;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppManager;
import app.config.PpobProduct;
import app.navigation.ToastHelper;

import com.google.android.material.button.MaterialButton;
import com.w38s.OrderActivityV3;
import com.w38s.R;

import java.util.ArrayList;
import java.util.Collections;

public class ProductListFragment extends Fragment {

    AppManager settings;
    /**
     * Backing list from the arguments; re-sorted in place each time the sort toggle is pressed,
     * then copied into the adapter.
     */
    ArrayList<PpobProduct> products;
    VoucherAdapter adapter;
    GridLayoutManager layoutManager;
    RecyclerView recyclerView;

    public ProductListFragment() {
    }

    /**
     * The list goes into the arguments as a Serializable, so its elements must be serializable too
     * for the arguments to be saved.
     */
    public static ProductListFragment newInstance(ArrayList products) {
        Bundle args = new Bundle();
        args.putSerializable("products", products);
        ProductListFragment fragment = new ProductListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With sorting on, products go by ascending getSortOrder; otherwise by name in
     * String.compareTo order, which is case-sensitive, so Zeta comes before alpha.
     */
    private void sortProducts() {
        if (settings.isSortEnabled()) {
            Collections.sort(products, (p, t) -> (p.getSortOrder() - t.getSortOrder()));
        } else {
            Collections.sort(products, (p, t) -> p.getName().compareTo(t.getName()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppManager.getInstance(getActivity());

        Bundle bundle = getArguments();
        // Arguments are set only by newInstance; a fragment created any other way fails here.
        if (bundle == null) {
            throw new RuntimeException("Arguments not found!");
        }

        products = (ArrayList) bundle.getSerializable("products");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // getView is null before the view exists or after it is destroyed, so the relayout is
        // skipped then.
        if (getView() != null) {
            getView().requestLayout();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.recycler_view);
        // Two columns when list_mode is grid or unset, one for any other saved value.
        layoutManager = new GridLayoutManager(getContext(), (settings.getPrefs().getString("list_mode", "grid").equals("grid")) ? 2 : 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        ProductListFragment fragment = this;
        adapter = new ColoredVoucherAdapter(requireActivity());
        // The cast requires the host activity to be an OrderActivityV3; any other host throws
        // ClassCastException on the first tap.
        adapter.setClickListener((source, position, product) -> ((OrderActivityV3) fragment.requireActivity()).showEditDialog(source, position, product));

        // Sorting before the items are added means the adapter receives them in display order.
        sortProducts();

        for (int i = 0; i < products.size(); i++) {
            adapter.addItem((PpobProduct) products.get(i));
        }

        recyclerView.setAdapter(adapter);

        EditText searchEditText = view.findViewById(R.id.search_input);
        ImageButton searchClear = view.findViewById(R.id.search_clear);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit reruns the adapter's filter with the whole current text, not just the
                // change.
                adapter.getFilter().filter(editable.toString());
                if (editable.length() == 0) {
                    searchClear.setVisibility(View.GONE);
                } else {
                    searchClear.setVisibility(View.VISIBLE);
                }
            }
        });

        searchClear.setOnClickListener((v) -> {
            searchEditText.setText("");
        });

        // Toggles the saved sort setting, re-sorts the backing list and refills the adapter;
        // clearing the search box afterwards reruns the filter with an empty query, so the full
        // re-sorted list shows.
        view.findViewById(R.id.search_sort).setOnClickListener((v) -> {
            if (fragment.settings.isSortEnabled()) {
                fragment.settings.setSort(false);
                ToastHelper.make(fragment.requireContext(), fragment.getString(R.string.disable_sort_info), Toast.LENGTH_SHORT, ToastHelper.INFO).show();
            } else {
                fragment.settings.setSort(true);
                ToastHelper.make(fragment.requireContext(), fragment.getString(R.string.enable_sort_info), Toast.LENGTH_SHORT, ToastHelper.INFO).show();
            }

            fragment.sortProducts();
            // The adapter only takes items through addItem, so after re-sorting it is emptied and
            // refilled in the new order.
            fragment.adapter.clearItems();

            for (int i = 0; i < fragment.products.size(); i++) {
                fragment.adapter.addItem((PpobProduct) fragment.products.get(i));
            }

            searchEditText.setText("");
        });

        view.findViewById(R.id.search_filter).setVisibility(View.GONE);

        MaterialButton listModeButton = view.findViewById(R.id.list_mode);

        // The icon shows the mode a tap will switch to: the list icon while in two-column grid,
        // the grid icon while in single-column list.
        if (layoutManager.getSpanCount() == 2) {
            listModeButton.setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.list));
        } else {
            listModeButton.setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.grid));
        }

        // Changing the span count relays the existing list in place, and the saved value makes the
        // next view start in the same mode.
        listModeButton.setOnClickListener((v) -> {
            if (fragment.layoutManager.getSpanCount() == 2) {
                fragment.layoutManager.setSpanCount(1);
                fragment.settings.getPrefs().edit().putString("list_mode", "list").apply();
                listModeButton.setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.grid));
            } else {
                fragment.layoutManager.setSpanCount(2);
                fragment.settings.getPrefs().edit().putString("list_mode", "grid").apply();
                listModeButton.setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.list));
            }
        });
    }
}
