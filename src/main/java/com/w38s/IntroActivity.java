/*
 * Runs an AppIntro carousel whose slides are the layouts intro_x_01 to intro_x_06 that exist in
 * the app's resources, then opens LoginActivity with "landing" set to true when the user presses
 * done or skip. If none of those layouts exist, it goes straight to login and finishes. Fonts come
 * from a Calligraphy interceptor registered with ViewPump in onCreate, while attachBaseContext
 * wraps the context so inflation passes through ViewPump. Errors while setting up the window or
 * slides are shown in a dialog whose button continues to login.
 */
package com.w38s;

import app.dialog.ThemedAlertBuilder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import app.config.AppManager;

import com.github.appintro.AppIntro;
import com.github.appintro.AppIntroCustomLayoutFragment;

import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

public class IntroActivity extends com.github.appintro.AppIntro {

    /**
     * Both fields are assigned in onCreate and are not ready before it.
     */
    protected Context context;
    protected AppManager appSession;

    /**
     * Sets or clears the given bits without touching the others: with flags holding A and B,
     * clearing B leaves only A.
     */
    public void setWindowFlag(final int bits, boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The ViewPump wrapper lets the interceptor registered in onCreate change views as they
        // are inflated.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        context = IntroActivity.this;
        appSession = AppManager.getInstance(context);
        // Registers the interceptor that applies the default font named by a string resource, with
        // R.attr.fontPath as the per-view font attribute.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath(
                                        context.getString(R.string.default_font_familyname))
                                .setFontAttrId(
                                        R.attr.fontPath)
                                .build()))
                .build());

        try {
            // The fullscreen and stable layout flags let content draw under the status bar, which
            // is then made transparent once the translucent flag is cleared again.
            showStatusBar(true);
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            int added = 0;
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            // Add whichever of the layouts intro_x_01 .. intro_x_06 exist
            for (int e = 1; e < 7; ++e) {
                // Prefixing "0" gives two digits for 1 through 6, so e = 3 looks up "intro_x_03";
                // getIdentifier returns 0 when no such layout exists, and that index is skipped.
                final String indexStr = "0" + e;
                int resid = getResources().getIdentifier("intro_x_" + indexStr, "layout", getPackageName());
                if (resid != 0) {
                    ++added;
                    addSlide(AppIntroCustomLayoutFragment.newInstance(resid));
                }
            }

            // With no slides there is nothing to show, so the user goes to login and this activity
            // finishes.
            if (added == 0) {
                startActivity(new Intent(IntroActivity.this, LoginActivity.class).putExtra("landing", true));
                IntroActivity.this.finish();
            }
        } catch (Exception ex) {
            new ThemedAlertBuilder(context)
                    .setTitle(R.string.error_occured)
                    .setMessage(ex.getMessage())
                    .setPositiveButton(R.string.demo_config_btn_continue, (dialogInterface, i) -> startActivity(new Intent(IntroActivity.this, LoginActivity.class).putExtra("landing", true)))
                    .show();
        }
    }

    /**
     * Starts login with the landing flag; finish() is not called here.
     */
    @Override
    protected void onDonePressed(Fragment currentFragment) {
        startActivity(new Intent(IntroActivity.this, LoginActivity.class).putExtra("landing", true));
    }

    @Override
    protected void onSkipPressed(Fragment currentFragment) {
        // Runs the library's skip handling first, then opens login with the same landing flag used
        // by done.
        super.onSkipPressed(currentFragment);
        startActivity(new Intent(IntroActivity.this, LoginActivity.class).putExtra("landing", true));
    }
}
