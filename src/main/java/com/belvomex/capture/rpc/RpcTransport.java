package com.belvomex.capture.rpc;

import javax.annotation.Nonnull;

/**
 * Carries request bodies to the service, and keeps a long poll running while subscribed.
 */
public interface RpcTransport {

  void send(@Nonnull String requestBody, @Nonnull Callback callback);

  /**
   * Sends the wait request again and again, handing each answer to the listener, until
   * {@link #unsubscribe()}.
   */
  void subscribe(@Nonnull String waitRequestBody, @Nonnull Listener listener);

  void unsubscribe();

  /**
   * The outcome of one sent request.
   */
  interface Callback {
    void onResponse(@Nonnull String responseBody);

    void onError();
  }

  /**
   * Receives each answer of the long poll, or its failure.
   */
  interface Listener {
    void transportReceivedNotification(String notificationBody);

    void transportConnectionFailure();
  }
}
