/*
 * Shows the signed-in account's profile fields in the account screen's profile tab. When its view
 * is created it keeps the inflated root and registers with the hosting AccountActivity. setAccount
 * then finds five text views under that root and fills them from the account.
 */
package account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.config.UserAccount;

import com.w38s.AccountActivity;
import com.w38s.R;

/**
 * The profile tab of the account screen: the signed-in account's details. It registers itself
 * with its activity, which hands it the account once loaded.
 */
public class AccountNavigation extends Fragment {

    /**
     * Stays null until onViewCreated runs, so setAccount only works once the view exists.
     */
    private View root;

    public static AccountNavigation newInstance() {
        return new AccountNavigation();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_navigation, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The root is stored before registering, so a setAccount reached through the registration
        // already finds the view.
        root = view;
        ((AccountActivity) requireActivity()).setNavigation(this);
    }

    /**
     * The text views are looked up again on every call rather than kept in fields, and a null
     * account throws.
     */
    public void setAccount(UserAccount account) {
        ((TextView) root.findViewById(R.id.name)).setText(account.getName());
        ((TextView) root.findViewById(R.id.username)).setText(account.getUsername());
        ((TextView) root.findViewById(R.id.phone)).setText(account.getPhone());
        ((TextView) root.findViewById(R.id.email)).setText(account.getEmail());
        ((TextView) root.findViewById(R.id.reg_date)).setText(account.getRegDate());
    }
}
