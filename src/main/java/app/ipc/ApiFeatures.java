package app.ipc;

import common.CredentialAction;

public abstract class ApiFeatures {
  /**
   * Feature name with version 1, also listed in the features array.
   */
  public static final CredentialAction clientTelemetryFeature =
      new CredentialAction("CLIENT_TELEMETRY", 1L);
  public static final CredentialAction[] features = new CredentialAction[]{clientTelemetryFeature};
}
