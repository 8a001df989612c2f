package app.config;

import android.content.Context;

import com.w38s.R;

import org.json.JSONObject;

/**
 * The permission rules and texts that the server sends in custom_messages.permissions:
 * {location: {enabled, mandatory, rationale, denied, gps}, camera: {rationale, denied}}. A text
 * that is not sent falls back to the app's own.
 */
public class AppSession {
    private final PermissionState location;
    private final MessageTexts camera;

    /**
     * permissions must be non-null. Missing location or camera objects are read as empty, so every
     * text falls back to the app's string.
     */
    public AppSession(Context context, JSONObject permissions) {
        JSONObject locationJson = permissions.optJSONObject("location");
        JSONObject cameraJson = permissions.optJSONObject("camera");
        if (locationJson == null) {
            locationJson = new JSONObject();
        }
        if (cameraJson == null) {
            cameraJson = new JSONObject();
        }

        // The fallback applies only when a key is absent; an empty string sent by the server is
        // kept as is.
        location = new PermissionState(
                locationJson.optString("rationale", context.getString(R.string.location_rationale)),
                locationJson.optString("denied", context.getString(R.string.location_denied)),
                locationJson.optString("gps", context.getString(R.string.location_gps_off)),
                new Rule(locationJson.optBoolean("enabled", false), locationJson.optBoolean("mandatory", false)));
        // Camera has texts only, with no rule.
        camera = new MessageTexts(
                cameraJson.optString("rationale", context.getString(R.string.camera_rationale)),
                cameraJson.optString("denied", context.getString(R.string.camera_denied)));
    }

    public PermissionState getLocationPermission() {
        return location;
    }

    public MessageTexts getCameraPermission() {
        return camera;
    }

    /**
     * Texts shown before a permission request and after a refusal.
     */
    public static class MessageTexts {
        private final String rationaleMessage;
        private final String deniedMessage;

        /**
         * Package-private: instances come only from the AppSession constructor.
         */
        MessageTexts(String rationaleMessage, String deniedMessage) {
            this.rationaleMessage = rationaleMessage;
            this.deniedMessage = deniedMessage;
        }

        public String getRationaleMessage() {
            return rationaleMessage;
        }

        public String getDeniedMessage() {
            return deniedMessage;
        }
    }

    /**
     * The location texts, with the GPS-off text and the rule.
     */
    public static class PermissionState extends MessageTexts {
        private final String gpsMessage;
        private final Rule rule;

        PermissionState(String rationaleMessage, String deniedMessage, String gpsMessage, Rule rule) {
            super(rationaleMessage, deniedMessage);
            this.gpsMessage = gpsMessage;
            this.rule = rule;
        }

        public String getGpsMessage() {
            return gpsMessage;
        }

        public Rule getRule() {
            return rule;
        }
    }

    /**
     * enabled: the location is asked for at all; mandatory: a refusal stops the flow.
     */
    public static class Rule {
        private final boolean enabled;
        private final boolean mandatory;

        /**
         * Built only by AppSession, from the enabled and mandatory keys.
         */
        Rule(boolean enabled, boolean mandatory) {
            this.enabled = enabled;
            this.mandatory = mandatory;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isMandatory() {
            return mandatory;
        }
    }
}
