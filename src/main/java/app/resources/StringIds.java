/*
 * Exposes the error alert's title, message and button string ids as constants set when the class
 * loads.
 */
package app.resources;

import com.w38s.R;

public abstract class StringIds {
    public static final int titleId;
    public static final int messageId;
    public static final int buttonId;

    static {
        titleId = R.string.alert_error_title;
        messageId = R.string.alert_error_message;
        buttonId = R.string.alert_error_button;
    }
}
