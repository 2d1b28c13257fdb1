/*
 * An HTTP error answer from the backend. The message is "HTTP <code> <body>", so the body starts
 * after the second space, where UploadWorker looks for its "error" field.
 */
package app.health.sync;

import java.io.IOException;

/** Thrown by BackendClient and UploadWorker for any status of 400 or more. */
public final class HttpException extends IOException {
  public final int code;

  public HttpException(int code, String body) {
    super("HTTP " + code + " " + body);
    this.code = code;
  }
}
