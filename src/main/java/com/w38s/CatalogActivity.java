/*
 * Sets up a screen whose toolbar acts as the action bar with an up arrow, and a floating button
 * that shows a long Snackbar with an action whose click listener is null.
 */
package com.w38s;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

public class CatalogActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog);
        setSupportActionBar((Toolbar) findViewById(R.id.topToolbar));

        FloatingActionButton fab = findViewById(R.id.fab);
        // The action is given a null listener, so tapping it only dismisses the Snackbar.
        fab.setOnClickListener(view ->
            Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                .setAction("Action", null).show()
        );

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
