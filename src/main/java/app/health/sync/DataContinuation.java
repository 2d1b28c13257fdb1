/*
 * Resumes a suspended syncHealthData call through its fixed owner. Public fields hold the request
 * URL, token, headers, client, response and body. Others keep the retry, page and total counters
 * across suspensions.
 */
package app.health.sync;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import java.io.Serializable;
import java.util.LinkedHashMap;

import http.HttpClient;

/**
 * Coroutine continuation for {@code HealthSyncManager#syncHealthData}.
 *
 * <p>The fields keep the function's local state across its suspension points.
 */
public final class DataContinuation extends ContinuationImpl {
  public DataContinuation(HealthSyncManager owner, ContinuationImpl completion) {
    super(completion);
    this.owner = owner;
  }

  public final HealthSyncManager owner;

  /** Resumes {@code HealthSyncManager#syncHealthData} and returns its result. */
  @Override
  public final Object invokeSuspend(Object obj) {
    this.input = obj;
    // Only the sign bit changes, so 1 becomes 0x80000001. syncHealthData receives this object as
    // its only argument, and its result, or any exception it throws, passes straight to the
    // caller.
    labelBits |= Integer.MIN_VALUE;
    return owner.syncHealthData(this);
  }

  public int labelBits;

  public int retryCount;

  public Serializable body;

  public Object input;

  public HealthSyncManager manager;

  public Object first;

  public Object second;

  public Object third;

  public Object response;

  public String url;

  public String token;

  public LinkedHashMap headers;

  public int pageCount;

  public int pageIndex;

  public int total;

  public HttpClient client;
}
