package com.belvomex.capture.rpc.http;

import com.belvomex.capture.jrpc.RpcFormatter;
import com.belvomex.capture.rpc.BaseRpcClient;
import com.belvomex.capture.rpc.RpcClient;

/**
 * A {@link BaseRpcClient} that talks JSON-RPC over HTTP to the service's default endpoint.
 */
public final class HttpRpcClient extends BaseRpcClient {

  private HttpRpcClient(RpcClient.Listener listener) {
    super(new HttpRpcTransport.Builder().build(), new RpcFormatter(), listener);
  }

  /**
   * Builder for {@link HttpRpcClient} objects.
   */
  public static class Builder {
    private RpcClient.Listener listener;

    public Builder setListener(RpcClient.Listener listener) {
      this.listener = listener;
      return this;
    }

    public HttpRpcClient build() {
      return new HttpRpcClient(listener);
    }
  }
}
