/*
 * An upload error whose message is already the text shown to the user.
 */
package app.health.sync;

/** Thrown by UploadWorker when the upload cannot go on; doWork reports the message as it is. */
public final class UserFacingException extends Exception {
  public UserFacingException(String message) {
    super(message);
  }
}
