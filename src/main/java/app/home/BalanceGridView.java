/*
 * Builds a three-column grid of fixed account shortcuts inside an inflated home layout. The
 * constructor inflates the view and looks up the container and RecyclerView, and bind() must then
 * be called to attach the grid manager and adapter and add three entries made by makeItem. Tapping
 * any entry passes its view holder to BottomMenuNavigator.openItem.
 */
package app.home;

import app.config.CatalogEntry;
import app.navigation.BottomMenuNavigator;
import app.ui.adapters.HomeContentBuilder;
import app.ui.adapters.ItemListAdapter;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.w38s.R;

/**
 * Fixed 3-column account grid: balance history, deposit and notifications.
 */
public class BalanceGridView {

    public final HomeContentBuilder host;
    public final BalanceData data;
    public final View root;

    private final LinearLayout container;
    private final RecyclerView recyclerView;

    /**
     * Plain holder filled by the caller: enabled drops the container background, name titles the
     * first entry, and balance drives the badge on the third entry.
     */
    public static class BalanceData {
        public boolean enabled;
        public String name;
        public long balance;
    }

    public BalanceGridView(HomeContentBuilder host, BalanceData data) {
        this.host = host;
        this.data = data;

        root = View.inflate(host.activity, R.layout.layout_home_profile_grid, null);
        container = root.findViewById(R.id.background_cl);
        recyclerView = root.findViewById(R.id.grid_rv);
    }

    /**
     * Each call builds a new adapter and adds the three entries in a fixed order (history,
     * deposit, notifications), so the adapter holds exactly these three items; it returns this for
     * chaining.
     */
    public BalanceGridView bind() {
        // Background null
        if (data.enabled) {
            container.setBackground(null);
        }

        // Always 3 columns
        recyclerView.setLayoutManager(
                new GridLayoutManager(host.activity, 3));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        ItemListAdapter adapter = new ItemListAdapter("grid", 3, host.settings.isDarkMode());
        adapter.setItemLayout(R.layout.item_grid_small);
        adapter.setOnItemClickListener((item, holder) ->
                BottomMenuNavigator.openItem(host.activity, false, holder));
        recyclerView.setAdapter(adapter);

        // Item 1: Saldo (history)
        adapter.addItem(makeItem(R.drawable.bulan2,
                data.name, "", "akun/riwayat-saldo"));

        // Item 2: Deposit
        adapter.addItem(makeItem(R.drawable.nol_negatif,
                host.activity.getString(R.string.deposit), "", "akun/deposit"));

        // Item 3: Notifications
        String title = host.activity.getString(R.string.notifications);
        // The badge is balance as a decimal string only when positive, e.g. 12 gives "12", while 0
        // or a negative value gives an empty badge.
        adapter.addItem(makeItem(R.drawable.persegi,
                title, data.balance > 0 ? String.valueOf(data.balance) : "",
                "akun/notifikasi"));

        return this;
    }

    /**
     * Packs a local drawable into a CatalogEntry: the resource id goes into setType while icon, id
     * and colours are empty strings, and url becomes the link the navigator opens.
     */
    static CatalogEntry makeItem(int icon, String title, String badge, String url) {
        CatalogEntry entry = new CatalogEntry();
        entry.setTitle(title);
        entry.setId("");
        entry.setIcon("");
        entry.setType(icon);
        entry.setBadge(badge);
        entry.setTextColor("");
        entry.setBackgroundColor("");
        entry.setLink(url);
        return entry;
    }
}
