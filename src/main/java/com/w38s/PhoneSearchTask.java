package com.w38s;

import android.text.Editable;

import java.util.TimerTask;

/**
 * Task for doing a search with delay, so user could finish typing before search
 * executed
 */
class PhoneSearchTask extends TimerTask {

    final SearchWatcher searchWatcher;
    final Editable editable;

    PhoneSearchTask(SearchWatcher searchWatcher, Editable editable) {
        this.searchWatcher = searchWatcher;
        this.editable = editable;
    }

    @Override
    public void run() {
        // Timer tasks run on a background thread; matchProvider updates views, so it is posted to
        // the UI thread.
        searchWatcher.activity.runOnUiThread(() -> {
            // Match provider from typed phone number
            searchWatcher.activity.matchProvider(searchWatcher.activity.normalizePhone(editable.toString()));
        });
    }
}
