package app.config;

import android.content.Context;

import org.json.JSONObject;

/**
 * The signed-in account's toolbar button, kept for the life of the process. It is refreshed from
 * each home reply; toolbarButton is null when the server sends no button.
 */
public class AccountHolder {

    public static class Colors {
        public String background, stroke, text, indicator;
    }

    public static class ToolbarButton {
        public String label, iconUrl, iconPosition, url;
        public boolean showIndicator;
        public final Colors colors = new Colors();
    }

    /**
     * Created on first call and kept for the process; the context argument is never read.
     */
    private static AccountHolder instance;

    public ToolbarButton toolbarButton;

    public static AccountHolder getInstance(Context context) {
        if (instance == null) {
            instance = new AccountHolder();
        }
        return instance;
    }

    /**
     * The info object (the greeting title) has no reader yet; only the button is kept.
     */
    public static void update(Context context, JSONObject info, JSONObject button) {
        AccountHolder holder = getInstance(context);
        // An empty object clears the button. The object itself must be non-null.
        if (button.length() == 0) {
            holder.toolbarButton = null;
            return;
        }
        ToolbarButton toolbarButton = new ToolbarButton();
        // Absent keys read as "" and show_indicator as false.
        toolbarButton.label = button.optString("label");
        toolbarButton.iconUrl = button.optString("icon");
        toolbarButton.iconPosition = button.optString("icon_position");
        toolbarButton.url = button.optString("url");
        toolbarButton.showIndicator = button.optBoolean("show_indicator");
        JSONObject colors = button.optJSONObject("colors");
        // A missing colors object is read as empty, so every colour becomes "".
        if (colors == null) {
            colors = new JSONObject();
        }
        toolbarButton.colors.background = colors.optString("background");
        toolbarButton.colors.stroke = colors.optString("stroke");
        toolbarButton.colors.text = colors.optString("text");
        toolbarButton.colors.indicator = colors.optString("indicator");
        // Set only after every field is filled.
        holder.toolbarButton = toolbarButton;
    }
}
