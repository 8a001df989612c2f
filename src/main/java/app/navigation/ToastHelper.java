package app.navigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.w38s.R;

/**
 * Builds the app's toasts: the text on a rounded background whose colour tells the type. The toast
 * is returned unshown, and the caller shows it. The server sends the type as a number too, with
 * these values.
 */
public abstract class ToastHelper {
    /**
     * A number outside 1–4 falls to the default colour.
     */
    public static final int DEFAULT = 0;
    public static final int SUCCESS = 1;
    public static final int ERROR = 2;
    public static final int INFO = 3;
    public static final int WARNING = 4;

    public static Toast make(Context context, CharSequence message, int duration, int type) {
        int colorRes;

        switch (type) {
            case SUCCESS:
                colorRes = R.color.toast_success;
                break;
            case ERROR:
                colorRes = R.color.toast_error;
                break;
            case INFO:
                colorRes = R.color.toast_info;
                break;
            case WARNING:
                colorRes = R.color.toast_warning;
                break;
            default:
                colorRes = R.color.toast_default;
                break;
        }

        // Sizes are in dp, converted to px. At density 2.0 the corner radius is 16 px and the
        // padding 32×20 px. The casts truncate, so at 1.5 the padding is 24×15 px.
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(8 * density);
        background.setColor(ContextCompat.getColor(context, colorRes));

        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setBackground(background);
        text.setPadding((int) (16 * density), (int) (10 * density), (int) (16 * density), (int) (10 * density));

        // A custom-view toast; on Android 11 and later, apps targeting it do not get custom toast
        // views shown while in the background.
        Toast toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(text);
        return toast;
    }
}
