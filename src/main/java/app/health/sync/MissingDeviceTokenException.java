/*
 * Checked exception with a fixed Spanish message only.
 */
package app.health.sync;

/** Thrown when no device token is available. */
public final class MissingDeviceTokenException extends Exception {
  public MissingDeviceTokenException() {
    super("sin token de dispositivo");
  }
}
