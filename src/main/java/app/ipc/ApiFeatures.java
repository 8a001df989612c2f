/*
 * Defines one Google Play services Feature named CLIENT_TELEMETRY at version 1, and a one-element
 * array that holds it.
 */
package app.ipc;

import com.google.android.gms.common.Feature;

public abstract class ApiFeatures {
  public static final Feature clientTelemetryFeature =
      new Feature("CLIENT_TELEMETRY", 1L);
  public static final Feature[] features = new Feature[]{clientTelemetryFeature};
}
