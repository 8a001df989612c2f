/*
 * Stand-in for the OTP field of com.mukesh's otpview library, which no registry here serves: a
 * digits-only field of a fixed number of items that reports when all of them are entered.
 */
package com.mukesh;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

public class OtpView extends AppCompatEditText {
    private int itemCount = 4;
    private OnOtpCompletionListener listener;

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setGravity(Gravity.CENTER);
        setLetterSpacing(0.5f);
        // The item count starts at 4 and any OtpView attributes in attrs are ignored, unlike the
        // library, which reads the count and styling from XML.
        setItemCount(itemCount);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null && s.length() == itemCount) {
                    listener.onOtpCompleted(s.toString());
                }
            }
        });
    }

    public void setItemCount(int count) {
        itemCount = count;
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(count)});
    }

    public void setOtpCompletionListener(OnOtpCompletionListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the whole field's background, where the library draws the drawable behind each item
     * box.
     */
    public void setItemBackground(Drawable background) {
        setBackground(background);
    }

    /**
     * Shows every entered digit as the given character; null shows the digits themselves.
     */
    public void setMaskingChar(String mask) {
        setTransformationMethod(mask == null ? null : new TransformationMethod() {
            @Override
            public CharSequence getTransformation(CharSequence source, View view) {
                return new String(new char[source.length()]).replace("\0", mask);
            }

            @Override
            public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
            }
        });
    }

    public interface OnOtpCompletionListener {
        void onOtpCompleted(String otp);
    }
}
