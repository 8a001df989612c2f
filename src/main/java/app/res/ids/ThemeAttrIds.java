/*
 * Holds a single int resource ID constant, THEME_ATTR_ID.
 */
package app.res.ids;

public abstract class ThemeAttrIds {
    public static final int THEME_ATTR_ID = 2130969096;
}
