package app.notifications;

import android.os.Bundle;

/**
 * The "Info Terkini" tab of InfoActivity: the notifications not read yet (status 0), listed the way
 * the "Info Umum" tab lists all of them.
 */
public class LatestInfoFragment extends NotificationsFragment {

    public static LatestInfoFragment newInstance() {
        Bundle arguments = new Bundle();
        // Status 0 limits the inherited listing to notifications not read yet.
        arguments.putInt("status", 0);
        LatestInfoFragment fragment = new LatestInfoFragment();
        fragment.setArguments(arguments);
        return fragment;
    }
}
