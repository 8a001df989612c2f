package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Quits the app: exitApp starts this screen in place of the whole task, and the screen then
 * removes the task.
 */
public class ExitActivity extends BaseActivity {

    public static void exitApp(Context context) {
        Intent intent = new Intent(context, ExitActivity.class);
        // With NEW_TASK, CLEAR_TASK finishes every activity in the task, so this screen is left
        // alone in it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removing the task also takes the app out of the recents list.
        finishAndRemoveTask();
    }
}
