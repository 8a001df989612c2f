/*
 * Finishes as soon as it is created. If a menu is built, it adds one balance-labelled item that
 * always stays in the toolbar.
 */
package com.w38s;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class DepositActivityV2 extends BaseActivity {
    int page = 1, pageCount = 0;
    boolean loading = true;
    int threshold = 1, firstVisible = 0, lastVisible = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
    MenuItem menuItem;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menuItem = menu.add(R.string.label_balance);
        menuItem.setShowAsActionFlags(2);
        menuItem.setCheckable(false);
        return super.onCreateOptionsMenu(menu);
    }
}
