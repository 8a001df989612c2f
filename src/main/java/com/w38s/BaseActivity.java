/*
 * Base for the app's screens that sets the day/night mode from a stored theme id, installs a
 * default font through ViewPump, and restarts the app when the system mode changes. Screens not on
 * the exempt list also get a PIN lock. A process-wide lifecycle observer records when the app goes
 * to the background and registers a local "LOCK_SCREEN" receiver. When the app comes back more
 * than 300 seconds later with a PIN stored, the observer broadcasts that action, and the receiver
 * opens PinActivity. The receiver is dropped on shorter absences, with an empty PIN, after
 * activity or permission results, and on destroy.
 */
package com.w38s;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Arrays;

import app.config.AppManager;
import app.navigation.WebBridge;

import w8.TypefaceSpan;

public abstract class BaseActivity extends AppCompatActivity {

    protected Context context;
    protected AppManager prefs;
    protected AppManager appManager;
    protected WebBridge webBridge;
    /**
     * Epoch seconds of the last recorded background stop; 0 means no stop is pending.
     */
    long lastStopTime = 0;
    protected DefaultLifecycleObserver lifecycleObserver;
    /**
     * Stays null on exempt screens, because onCreate only builds it for screens off the list.
     */
    BroadcastReceiver lockReceiver;
    private Typeface typeface;
    BottomSheetDialog lockDialog;
    /**
     * Compared against the runtime class name in onCreate; these screens get neither the receiver
     * nor the observer.
     */
    String[] lockExemptActivities = new String[]{
            StartupActivity.class.getName(),
            LoginActivity.class.getName(),
            RegisterActivity.class.getName(),
            VerificationsActivity.class.getName(),
            ForgotPassActivity.class.getName(),
            ExitActivity.class.getName(),
            PinActivity.class.getName(),
            EmailVerificationActivity.class.getName(),
            PhoneVerificationActivity.class.getName()
    };

    private void registerLockObserver() {
        // The observer is added to ProcessLifecycleOwner, so its start and stop events follow the
        // whole app going to the foreground or background, not this one screen. Each non-exempt
        // screen instance adds its own observer.
        lifecycleObserver = new DefaultLifecycleObserver() {
            @Override
            public void onStop(@NonNull LifecycleOwner owner) {
                // While the lock dialog is showing, a stop is not recorded and the receiver is
                // left as it is.
                if (lockDialog == null || !lockDialog.isShowing()) {
                    lastStopTime = System.currentTimeMillis() / 1000;
                    // Unregistering first leaves a single registration when the app is stopped
                    // several times.
                    unregisterLockReceiver();
                    LocalBroadcastManager.getInstance(context).registerReceiver(lockReceiver, new IntentFilter("LOCK_SCREEN"));
                }
            }

            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                if (lifecycleObserver != null) {
                    ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);
                    unregisterLockReceiver();
                }
            }

            @Override
            public void onStart(@NonNull LifecycleOwner owner) {
                // When lastStopTime is 0, there was no recorded stop, for example on first launch,
                // so there is nothing to check.
                if (lastStopTime != 0) {
                    long currentTime = System.currentTimeMillis() / 1000;
                    // ask for the PIN again after more than five minutes in the background
                    if ((currentTime - lastStopTime) > 300) {
                        // Reset so that a later start without a new stop does not lock again.
                        lastStopTime = 0;
                        String pin = prefs.getPinApp();
                        if (!pin.isEmpty()) {
                            // The intent carries the stored PIN and the class name of the screen
                            // that owns this observer; the receiver forwards both to PinActivity.
                            LocalBroadcastManager.getInstance(context).sendBroadcast(
                                    new Intent("LOCK_SCREEN")
                                            .putExtra("pin", pin)
                                            .putExtra("activity", context.getClass().getName())
                            );
                        } else {
                            // No PIN is set, so the receiver is removed and no lock can reach this
                            // screen.
                            unregisterLockReceiver();
                        }
                    } else {
                        unregisterLockReceiver();
                    }
                }
            }
        };
        // Adding an observer replays the process's current state to it, so onStart may run at
        // once. lastStopTime is still 0 at that point, so that call does nothing.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
    }

    /**
     * The bold font is loaded once from the asset path in R.string.font_bold and cached for later
     * titles.
     */
    public Typeface getBoldTypeface() {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getAssets(), getString(R.string.font_bold));
        }
        return typeface;
    }

    public void unregisterLockReceiver() {
        if (lockReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(lockReceiver);
        }
    }

    public void applyBoldTitle(MenuItem item) {
        SpannableString str = new SpannableString(item.getTitle());
        // The span covers the whole title, from 0 to its length; the typeface object is passed
        // directly with an empty family name.
        str.setSpan(new TypefaceSpan("", getBoldTypeface()), 0, str.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(str);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // ViewPump has to wrap the base context so that the Calligraphy interceptor set in
        // onCreate can change views as they are inflated.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After returning from a started activity the receiver is gone, so a lock broadcast sent
        // afterwards opens no PIN screen.
        unregisterLockReceiver();
    }

    @Override
    public void onConfigurationChanged(@NonNull android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean isConfigurationNightMode = (newConfig.uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        String defTheme = getString(R.string.app_theme);
        // A restart needs three things: the theme follows the system (id 0), the new system mode
        // differs from the default R.string.app_theme, and no restart is flagged yet. Example: the
        // system turns to night while app_theme is "light", so the app restarts. The flag is
        // written first, so it permits only one restart.
        if (prefs.getPrefs().getInt("app_theme_id", 0) == 0 && (((isConfigurationNightMode && !defTheme.equals("dark")) || (!isConfigurationNightMode && !defTheme.equals("light"))) && !prefs.getPrefs().getBoolean("disabled_restart", false))) {
            prefs.getPrefs().edit().putBoolean("disabled_restart", true).apply();
            android.content.Intent i = new Intent(this.context, StartupActivity.class);
            i.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
            // Starting the startup screen on a cleared task and then exiting the process
            // relaunches the app with the new mode from scratch.
            Runtime.getRuntime().exit(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        prefs = AppManager.getInstance(context);
        appManager = prefs;
        boolean isConfigurationNightMode = (getApplicationContext().getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        // Theme 1 forces day and theme 2 forces night; every other case follows the system.
        // Example: system night with theme 1 gives MODE_NIGHT_NO, and system day with theme 1
        // falls to the else branch, which also gives NO.
        int theme = prefs.getPrefs().getInt("app_theme_id", 0);
        if (isConfigurationNightMode && theme == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (!isConfigurationNightMode && theme == 2) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(isConfigurationNightMode
                    ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        }
        // The mode is applied before super.onCreate so that the first inflation already uses it.
        getDelegate().applyDayNight();
        super.onCreate(savedInstanceState);
        // ViewPump is initialised again on each screen's onCreate, with R.string.font as the
        // default font.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath(getString(R.string.font))
                                .setFontAttrId(R.attr.fontPath)
                                .build()
                ))
                .build());
        if (!Arrays.asList(lockExemptActivities).contains(context.getClass().getName())) {
            lockReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The PIN and the locked screen's class name come from the broadcast intent
                    // and are passed on to PinActivity.
                    startActivity(new Intent(context, PinActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("pin", intent.getStringExtra("pin"))
                            .putExtra("activity", intent.getStringExtra("activity"))
                    );
                }
            };
            registerLockObserver();
        }
    }

    @Override
    protected void onDestroy() {
        // lifecycleObserver is only non-null on non-exempt screens, so exempt screens skip this
        // cleanup.
        if (lifecycleObserver != null) {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);
            unregisterLockReceiver();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Same as onActivityResult: a return from the permission prompt does not lead to the PIN
        // screen.
        unregisterLockReceiver();
    }
}
