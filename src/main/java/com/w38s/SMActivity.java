/*
 * Shows the activity_about layout with one always-shown menu action labelled with the
 * supported-languages string. Back presses are intercepted to close the screen with a
 * slide-to-right animation.
 */
package com.w38s;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;

public class SMActivity extends ContactPickerActivity {

    MenuItem menuItem;

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        // Registered as enabled, this callback takes over back handling for the activity's whole
        // lifetime.
        getOnBackPressedDispatcher().addCallback(
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                    finish();
                }
            }
        );

    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menuItem = menu.add(R.string.supported_languages);
        menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setCheckable(false);
        return super.onCreateOptionsMenu(menu);
    }
}
