/*
 * Reads screen layout switches and sizes from a JSON object into a serializable LayoutConfig.
 * parse fills every field in one pass. If any key holds an unreadable value, the catch overwrites
 * all fields with a fixed fallback set, so the result is never part parsed and part fallback.
 */
package app.config;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LayoutConfig implements Serializable {

    private boolean showBackButton;
    private boolean showBottomNav;
    private boolean listView;
    private boolean gridView;
    private boolean marginCategory;
    private boolean borderCategory;
    private int gridColumns;
    private int labelMaxLines;
    private String tabStyle;

    /**
     * res must be non-null. Only JSONException is caught, so any other exception reaches the
     * caller.
     */
    public static LayoutConfig parse(JSONObject res) {
        LayoutConfig config = new LayoutConfig();
        try {
            // An absent boolean key means false here, which differs from the all-true fallback
            // below.
            config.setShowBackButton(res.has("show_back_btn") && res.getBoolean("show_back_btn"));
            config.setShowBottomNav(res.has("show_bottom_nav") && res.getBoolean("show_bottom_nav"));
            config.setListView(res.has("list_view") && res.getBoolean("list_view"));
            config.setGridView(res.has("grid_view") && res.getBoolean("grid_view"));
            config.setMarginCategory(res.has("margin_category") && res.getBoolean("margin_category"));
            config.setBorderCategory(res.has("border_category") && res.getBoolean("border_category"));

            // When keys are absent the defaults are 3 grid columns, 1 label line and tab style
            // "v1". Present values are taken as given, so 0 or negative numbers pass through.
            config.setGridColumns(res.has("grid_view_column") ? res.getInt("grid_view_column") : 3);
            config.setLabelMaxLines(res.has("label_maxlines") ? res.getInt("label_maxlines") : 1);
            config.setTabStyle(res.has("tab_style") ? res.getString("tab_style") : "v1");
        } catch (JSONException exc) {
            // Reached when a present key has the wrong type. For example,
            // {"list_view":false,"grid_view_column":"wide"} first sets listView false, then getInt
            // throws. listView ends up true along with every other flag, with 3 columns, 1 line
            // and "v1".
            config.setShowBackButton(true);
            config.setShowBottomNav(true);
            config.setListView(true);
            config.setGridView(true);
            config.setMarginCategory(true);
            config.setBorderCategory(true);

            config.setGridColumns(3);
            config.setLabelMaxLines(1);
            config.setTabStyle("v1");
        }

        return config;
    }

    /**
     * Fields start as false, 0 and null until set, and parse sets all of them.
     */
    public LayoutConfig() {
    }

    public int getGridColumns() {
        return this.gridColumns;
    }

    public int getLabelMaxLines() {
        return this.labelMaxLines;
    }

    public String getTabStyle() {
        return this.tabStyle;
    }

    public boolean isBorderCategory() {
        return this.borderCategory;
    }

    public boolean isGridView() {
        return this.gridView;
    }

    public boolean isListView() {
        return this.listView;
    }

    public boolean isMarginCategory() {
        return this.marginCategory;
    }

    public boolean isShowBackButton() {
        return this.showBackButton;
    }

    public boolean isShowBottomNav() {
        return this.showBottomNav;
    }

    public void setBorderCategory(boolean borderCategory) {
        this.borderCategory = borderCategory;
    }

    public void setGridView(boolean gridView) {
        this.gridView = gridView;
    }

    public void setListView(boolean listView) {
        this.listView = listView;
    }

    public void setGridColumns(int gridColumns) {
        this.gridColumns = gridColumns;
    }

    public void setLabelMaxLines(int labelMaxLines) {
        this.labelMaxLines = labelMaxLines;
    }

    public void setMarginCategory(boolean marginCategory) {
        this.marginCategory = marginCategory;
    }

    public void setShowBackButton(boolean showBackButton) {
        this.showBackButton = showBackButton;
    }

    public void setShowBottomNav(boolean showBottomNav) {
        this.showBottomNav = showBottomNav;
    }

    public void setTabStyle(String style) {
        this.tabStyle = style;
    }
}
