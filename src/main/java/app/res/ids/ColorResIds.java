/*
 * Holds a single int resource ID constant, COLOR_RES_ID.
 */
package app.res.ids;

public abstract class ColorResIds {
    public static final int COLOR_RES_ID = 2131165303;
}
