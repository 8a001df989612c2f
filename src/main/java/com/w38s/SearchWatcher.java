/*
 * Debounces phone input: each change cancels the pending timer, and a new one runs PhoneSearchTask
 * 400 ms after the last edit, so matching happens once typing pauses.
 */
package com.w38s;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Timer;

class SearchWatcher implements TextWatcher {
    final OrderActivity activity;

    SearchWatcher(OrderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (activity.searchTimer != null) {
            activity.searchTimer.cancel();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // With a locked provider no match is scheduled.
        if (activity.providerLocked && activity.providerId != 0) {
        } else {
            activity.searchTimer = new Timer();
            activity.searchTimer.schedule(new PhoneSearchTask(SearchWatcher.this, s), 400);
        }
    }
}
