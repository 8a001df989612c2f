package account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.config.CatalogEntry;
import app.config.UserAccount;
import app.navigation.BottomMenuNavigator;

import com.w38s.AccountActivity;
import com.w38s.R;
import com.w38s.SettingsActivity;

import org.json.JSONArray;

/**
 * The balance tab of the account screen: balance, transaction and unread counts, the account menu
 * sent by the server, and the settings entry. It registers itself with its activity, which hands
 * it the loaded state whenever both exist.
 */
public class AccountHeader extends Fragment {

    /**
     * The loaded account state, kept by the activity until the tab is there to show it.
     */
    public static class HeaderState {
        /**
         * The activity fills this once the load finishes and passes it to the tab once both the
         * state and the tab exist.
         */
        public UserAccount account;
        public String settings;
        public int totalTrx;
        public String balanceStr;
        public int unreadCount;
        public JSONArray menuItems;
    }

    /**
     * Only stored here, never shown; the settings button passes both on. Each is null until the
     * activity sets it.
     */
    private UserAccount account;
    private String settings;
    private TextView balanceView, totalTrxView, unreadView;
    private LinearLayout menuList;

    public static AccountHeader getInstance() {
        return new AccountHeader();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_header, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        balanceView = view.findViewById(R.id.balance);
        totalTrxView = view.findViewById(R.id.total_trx);
        unreadView = view.findViewById(R.id.unread_count);
        menuList = view.findViewById(R.id.menu_list);
        // The extras are read when the button is tapped, so they carry whatever the activity set
        // last. The registration below comes last because the activity may call the setters at
        // once, and they write to the views found above.
        view.findViewById(R.id.settings).setOnClickListener(v -> startActivity(
                new Intent(requireContext(), SettingsActivity.class)
                        .putExtra("account", account)
                        .putExtra("settings", settings)));
        ((AccountActivity) requireActivity()).setAccountHeader(this);
    }

    public void setAccount(UserAccount account) {
        this.account = account;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    /**
     * This and the other display setters need onViewCreated to have run first; before that the
     * views are null.
     */
    public void setTotalTrx(int totalTrx) {
        totalTrxView.setText(getString(R.string.total_trx_count, totalTrx));
    }

    public void setBalanceStr(String balanceStr) {
        balanceView.setText(balanceStr);
    }

    public void setUnreadCount(int unreadCount) {
        unreadView.setText(getString(R.string.unread_count, unreadCount));
    }

    /**
     * Each menu item is a catalog item; a tap opens it as the home menu does.
     */
    public void setMenu(JSONArray menu) {
        // Clearing first makes a repeated call replace the rows rather than append to them.
        menuList.removeAllViews();
        for (Object item : CatalogEntry.parseList(menu)) {
            // The cast assumes parseList yields only CatalogEntry objects; any other element
            // throws ClassCastException.
            CatalogEntry entry = (CatalogEntry) item;
            // The row layout's root must be a TextView. It is inflated unattached and added below.
            TextView row = (TextView) getLayoutInflater().inflate(R.layout.item_account_menu, menuList, false);
            row.setText(entry.getTitle());
            row.setOnClickListener(v -> BottomMenuNavigator.openItem(requireActivity(), false, entry));
            menuList.addView(row);
        }
    }
}
