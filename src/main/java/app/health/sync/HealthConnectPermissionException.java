/*
 * Checked exception with a fixed Spanish message and no cause.
 */
package app.health.sync;

/** Thrown when the Health Connect permissions are missing. */
public final class HealthConnectPermissionException extends Exception {
  public HealthConnectPermissionException() {
    super("sin permisos de Health Connect");
  }
}
