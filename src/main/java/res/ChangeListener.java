package res;

import app.ui.adapters.OrderAdapter;

import com.w38s.FavoritesActivity;

/**
 * The change listener that FavoritesActivity gives its list adapter; OrderAdapter.ChangeListener
 * declares no events, so it has nothing to handle.
 */
public class ChangeListener implements OrderAdapter.ChangeListener {

    /**
     * The activity is taken but not kept.
     */
    public ChangeListener(FavoritesActivity activity) {
    }
}
