/*
 * Exposes the account-circle drawable resource id as a constant set at class load.
 */
package app.resources;

import com.w38s.R;

public abstract class DrawableIds {
    public static final int drawableId;

    static {
        drawableId = R.drawable.ic_account_circle_black_24dp;
    }
}
