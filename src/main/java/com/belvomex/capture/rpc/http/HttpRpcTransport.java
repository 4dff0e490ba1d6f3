/*
 * Carries JSON-RPC strings to one HTTP endpoint as POST requests made with okhttp, both as one-off
 * sends and as a long poll. send enqueues each request on a shared client and passes a non-empty
 * 2xx body, or else an error, to its callback. subscribe starts a Consumer that re-runs a Wait on
 * its own scheduler 50 ms after each poll ends, and passes each reply or failure to the
 * RpcTransport listener until unsubscribe stops it. The poll uses a second client with its own
 * single-thread dispatcher, kept apart from the client that sends.
 */
package com.belvomex.capture.rpc.http;

import com.belvomex.capture.rpc.RpcTransport;
import com.belvomex.utils.LogExceptionRunnable;
import com.belvomex.utils.StringUtils;
import com.belvomex.utils.TextUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

/**
 * An okhttp implementation of the {@link RpcTransport} interface. Also implements the
 * subscribe/unsubscribe interface using a long-polling response consumer.
 */
public final class HttpRpcTransport implements RpcTransport {
  private static final Logger log = Logger.getLogger(HttpRpcTransport.class.getName());

  /**
   * An endpoint that cannot be reached fails within 600 ms, while a send or a poll may wait up to
   * 60 s for its reply.
   */
  private static final int CONNECTION_TIMEOUT_MS = 600;
  private static final int READ_TIMEOUT_MS = 60 * 1000;
  private static final URL DEFAULT_API_ENDPOINT = makeUrl("http://localhost:18481/capture/v1/api");
  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
  private final URL apiEndpoint;
  private final OkHttpClient okClient;
  private final HttpRpcTransport.Consumer consumer;

  private HttpRpcTransport(URL endpoint) {
    this.apiEndpoint = endpoint;
    // Retries on connection failure are off for sends, so a failed connect goes straight to the
    // callback's onError.
    okClient = new OkHttpClient.Builder()
        .connectTimeout(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(false)
        .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build();
    // The poll client's dispatcher runs on its own single-thread executor, and stop cancels only
    // the calls on this dispatcher.
    OkHttpClient consumerClient = new OkHttpClient.Builder()
        .dispatcher(new Dispatcher(Executors.newSingleThreadExecutor()))
        .connectTimeout(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build();
    consumer = new Consumer(apiEndpoint, consumerClient);
  }

  @Override public void send(@Nonnull String requestBody, @Nonnull final Callback callback) {
    log.finer(StringUtils.format("\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD REQ: %s", requestBody));
    okClient.newCall(new Request.Builder()
        .url(apiEndpoint)
        .post(RequestBody.create(JSON, requestBody))
        .build())
        .enqueue(new okhttp3.Callback() {
          @Override public void onFailure(Call call, IOException e) {
            callback.onError();
          }
          // Only a 2xx reply with a non-empty body reaches onResponse; reading the body through
          // string() also closes it.
          @Override public void onResponse(Call call, Response okResponse) throws IOException {
            if (okResponse.isSuccessful()) {
              String responseBody = Ok.readResponseBody(okResponse);
              log.finer(StringUtils.format("\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD RES: %s", responseBody));
              if (!TextUtils.isEmpty(responseBody)) {
                callback.onResponse(responseBody);
                return;
              }
            }
            // A non-2xx status or an empty body is no reply: the caller hears an error.
            okResponse.close();
            callback.onError();
          }
        });
  }

  @Override public void subscribe(@Nonnull String waitRequestBody, @Nonnull Listener listener) {
    log.finer("subscribe() called with: waitRequestBody = [" + waitRequestBody + "], listener = [" + listener + "]");
    // A second subscribe while polling is ignored and keeps the first request body and listener.
    if (! consumer.isRunning()) {
      consumer.start(waitRequestBody, listener);
    }
  }

  @Override public void unsubscribe() {
    log.finer("unsubscribe() called");
    // Stop clears the listener first, so a poll already in flight reports nothing.
    consumer.stop();
  }

  /**
   * Used only for the default endpoint constant, so a malformed literal would fail when the class
   * is initialised.
   */
  private static URL makeUrl(String urlString) {
    try {
      return new URL(urlString);
    } catch (MalformedURLException e) {
      // Shouldn't happen
      throw new RuntimeException("Invalid DEFAULT_API_ENDPOINT");
    }
  }

  /**
   * Convenience for common tasks.
   */
  private static class Ok {
    /**
     * A missing body and an IO error while reading both give an empty string, which the callers
     * treat as no reply.
     */
    static String readResponseBody(Response okResponse) {
      ResponseBody responseBody = okResponse.body();
      if (responseBody != null) {
        try {
          return responseBody.string();
        } catch (IOException ignore) {
          // Nothing we can do. Return empty response
        }
      }
      return "";
    }

    /**
     * Copies the request body into a buffer to read it as UTF-8 text for logging; any failure
     * gives an empty string.
     */
    static String readRequestBody(Call okHttpCall) {
      Buffer buffer = new Buffer();
      try {
        RequestBody body = okHttpCall.request().body();
        if (body != null) {
          body.writeTo(buffer);
          return buffer.readUtf8();
        }
      } catch (IOException ignore) {}
      return "";
    }
  }

  /**
   * Runnable that performs one iteration of the long polling "waitforcaptureevent" request. Any
   * IO error, unsuccessful or empty response is reported to the listener as an error.
   */
  private static class Wait implements Runnable {
    private final Call okHttpCall;
    private final Listener listener;
    private final String requestBody;

    /**
     * The body is read once here, so every poll logs the same request text.
     */
    Wait(Call okHttpCall, Listener listener) {
      this.okHttpCall = okHttpCall;
      this.listener = listener;
      this.requestBody = Ok.readRequestBody(okHttpCall);
    }

    @Override public void run() {
      try {
        log.finest(StringUtils.format("\uFFFD\uFFFD\uFFFD REQ: %s", requestBody));
        // A Call can only be executed once, so each iteration executes a clone
        Response okResponse = okHttpCall.clone().execute();
        if (okResponse.isSuccessful()) {
          String responseBody = Ok.readResponseBody(okResponse);
          log.finest(StringUtils.format("\uFFFD\uFFFD\uFFFD RES: %s", responseBody));
          if (!TextUtils.isEmpty(responseBody)) {
            this.listener.onResponse(responseBody);
            return;
          }
        }
        okResponse.close();
      } catch (IOException e) {}

      // Reached on an IO error, a non-2xx status or an empty body, so each failed poll reports one
      // error and the schedule still runs the next poll.
      this.listener.onError();
    }

    interface Listener {
      void onResponse(String responseBody);
      void onError();
    }
  }

  private static class Consumer implements Wait.Listener {
    private final URL endpoint;
    private final OkHttpClient okClient;
    /**
     * volatile so the poll thread sees the null written by stop and drops late results.
     */
    private volatile RpcTransport.Listener listener;
    private volatile ScheduledFuture<?> future;
    private ScheduledExecutorService executor;

    Consumer(URL endpoint, OkHttpClient client) {
      this.endpoint = endpoint;
      this.okClient = client;
    }

    @Override public void onError() {
      RpcTransport.Listener l = listener;
      if (l != null) { // if not unsub'ed
        l.transportConnectionFailure();
      }
    }
    @Override public void onResponse(String response) {
      RpcTransport.Listener l = listener;
      if (l != null) { // if not unsub'ed
        l.transportReceivedNotification(response);
      }
    }
    /**
     * A non-null future marks a running poll; start and stop set and clear it while holding the
     * object lock.
     */
    boolean isRunning() {
      return future != null;
    }
    synchronized void start(String requestBody, RpcTransport.Listener listener) {
      if (isRunning()) {
        return;
      }
      this.listener = listener;
      Call okCall = okClient.newCall(new Request.Builder()
          .url(endpoint)
          .post(RequestBody.create(HttpRpcTransport.JSON, requestBody))
          .build());
      executor = Executors.newSingleThreadScheduledExecutor();
      // Delay 0 starts the first poll at once; with a fixed delay each next poll starts 50 ms
      // after the previous one ends, so polls never overlap.
      future = executor.scheduleWithFixedDelay(new LogExceptionRunnable(new Wait(okCall, this)), 0, 50, TimeUnit.MILLISECONDS);
    }

    synchronized void stop() {
      listener = null;
      // Cancels every queued or running call on the poll client, even when no poll was started.
      okClient.dispatcher().cancelAll();
      if (isRunning()) {
        // Interrupts a running poll and stops further runs, and ends the poll's thread; nulling the
        // field lets a later start begin again.
        future.cancel(true);
        executor.shutdownNow();
        future = null;
      }
    }
  }

  /**
   * Builder for {@link HttpRpcTransport} objects.
   */
  public static class Builder {
    private URL endpoint;

    public Builder setEndpoint(URL endpoint) {
      this.endpoint = endpoint;
      return this;
    }

    public HttpRpcTransport build() {
      // An unset endpoint falls back to the local default.
      if (endpoint == null) {
        endpoint = DEFAULT_API_ENDPOINT;
      }
      return new HttpRpcTransport(endpoint);
    }
  }

}
