/*
 * Coroutine body that sends one DELETE request for a chunked media upload and finishes. Any
 * failure is reported rather than thrown, so the coroutine always completes with Unit. The mediaId
 * and uploadId are fixed at construction, and create copies them into each new instance along with
 * the scope.
 */
package app.health.sync;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Coroutine body of the best-effort {@code DELETE /api/fitness/media/chunked/{id}} call; failures are caught. */
public final class DeleteMediaCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
  public DeleteMediaCoroutine(String mediaId, String uploadId, Continuation continuation) {
    // Arity 2 is the scope plus the continuation.
    super(2, continuation);
    this.mediaId = mediaId;
    this.uploadId = uploadId;
  }

  public final String uploadId;

  public final String mediaId;

  public Object scope;

  @Override
  public final Object invoke(Object obj, Object obj2) {
    // invoke makes a new instance carrying this scope and runs it at once with Unit.
    return ((DeleteMediaCoroutine) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
  }

  @Override
  public final Continuation create(Object obj, Continuation continuation) {
    DeleteMediaCoroutine coroutine = new DeleteMediaCoroutine(mediaId, uploadId, continuation);
    // Unlike UploadRouteCoroutine, this instance stores the scope it is given.
    coroutine.scope = obj;
    return coroutine;
  }

  @Override
  public final Object invokeSuspend(Object obj) {
    ResultKt.throwOnFailure(obj);
    try {
      // mediaId goes first, and uploadId forms the path, so "abc" yields
      // "/api/fitness/media/chunked/abc". A null uploadId makes concat throw, which the catch
      // handles.
      BackendClient.request(mediaId, "DELETE", "/api/fitness/media/chunked/".concat(uploadId), null);
    } catch (Throwable e) {
      // Catching Throwable means any error, network or otherwise, is reported and the call still
      // returns Unit.
      ResultKt.createFailure(e);
    }
    return Unit.INSTANCE;
  }
}
