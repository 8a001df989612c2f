/*
 * A lock screen that requires the PIN passed in the "pin" extra before it closes. The number of
 * entry boxes equals the PIN length, so the completion listener fires once that many characters
 * are typed. A match hides the keyboard and finishes after 200 ms; a mismatch shows error styling
 * for 500 ms, then clears the entry, and shows an error chip for 1500 ms. Back is overridden so it
 * cannot leave the screen, Cancel exits the whole app, and "forgot PIN" offers to log in again.
 */
package com.w38s;

import androidx.core.content.ContextCompat;

import app.dialog.ThemedAlertBuilder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.mukesh.OtpView;

public class PinActivity extends BaseActivity {
    OtpView otpView;

    /**
     * Does not call super, so back never closes the lock screen; it only refocuses the entry and
     * forces the keyboard open. Before the layout is set, otpView is null and nothing happens.
     */
    @Override
    public void onBackPressed() {
        if (otpView != null) {
            otpView.requestFocus();

            InputMethodManager keyboard = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE
            );

            if (keyboard != null) {
                keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String pinCode = getIntent().getStringExtra("pin");

        if(pinCode == null || pinCode.isEmpty()){
            onBackPressed();

            return;
        }

        setContentView(R.layout.activity_authentication);

        if(getSupportActionBar()!= null){
            getSupportActionBar().hide();
        }

        findViewById(R.id.cardStub).setVisibility(View.VISIBLE);

        Chip pinError = findViewById(R.id.pin_error);

        otpView = findViewById(R.id.otp_view);
        // A PIN of "1234" gives 4 boxes, and the listener fires on the fourth character.
        otpView.setItemCount(pinCode.length());
        otpView.requestFocus();

        otpView.setOtpCompletionListener(input -> {
            // An exact string comparison: the typed characters must match the PIN exactly.
            if (input.equals(pinCode)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                if(imm != null){
                    imm.hideSoftInputFromWindow(otpView.getWindowToken(), 0);
                }

                // Finishing 200 ms after hiding the keyboard leaves the close to run after the
                // keyboard request.
                new Handler().postDelayed(this::finish, 200);
            } else {
                otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                otpView.setItemBackground(ContextCompat.getDrawable(
                    context,
                    R.drawable.otp_item_error_bg
                ));


                // After 500 ms the entry is cleared and restored to the normal colour and
                // background for another try.
                new Handler().postDelayed(
                    () -> {
                        otpView.setText("");

                        otpView.setTextColor(getResources().getColor(R.color.primaryColor));
                        otpView.setItemBackground(ContextCompat.getDrawable(
                            context,
                            R.drawable.otp_item_bg
                        ));
                    },
                    500
                );

                pinError.setVisibility(View.VISIBLE);
                Animation toastFadeInOut = AnimationUtils.loadAnimation(context, R.anim.popup_show_hide);
                pinError.startAnimation(toastFadeInOut);

                new Handler().postDelayed(
                    () -> {
                        pinError.clearAnimation();
                        pinError.setVisibility(View.GONE);
                    },
                    1500
                );
            }
        });

        MaterialButton togglePin = findViewById(R.id.toggle_pin);

        togglePin.setOnClickListener(view -> {
            // The button's label names the next action. While it reads "hide" (compared ignoring
            // case), the press removes the mask and relabels it "show"; otherwise the press masks
            // each digit with a filled circle and relabels it "hide".
            if(togglePin.getText().toString().equalsIgnoreCase(getString(R.string.hide))){
                otpView.setMaskingChar(null);
                togglePin.setText(R.string.show);
            } else {
                otpView.setMaskingChar("\u25CF");
                togglePin.setText(R.string.hide);
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(view -> {
            // Back is disabled, so Cancel leaves through ExitActivity, which exits the whole app
            // rather than just this screen.
            ExitActivity.exitApp(context);
        });

        findViewById(R.id.forgot_pin).setOnClickListener(view -> {
            new ThemedAlertBuilder(context)
                .setTitle(R.string.reset_pin)
                .setMessage(getString(R.string.lbl_reset_pin))
                .setPositiveButton(R.string.action_login, (dialog, id) -> {
                    // Opens LoginActivity without finishing this screen.
                    startActivity(new Intent(context, LoginActivity.class));
                })
                .setNegativeButton(R.string.action_cancel, (DialogInterface.OnClickListener) (dialog, id) -> {
                })
                .show();
        });
    }
}
