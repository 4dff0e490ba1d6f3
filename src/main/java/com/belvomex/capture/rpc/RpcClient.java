package com.belvomex.capture.rpc;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.Notification;
import com.belvomex.capture.Property;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.jrpc.RpcRequest;

/**
 * A client of the Capture service: opens and closes the connection, opens and closes devices and
 * reads and writes their properties. Answers arrive through the request callbacks, events through
 * the {@link Listener}.
 */
public interface RpcClient {

  void connect(AppKey appKey);

  void disconnect();

  boolean isConnected();

  void getProperty(Property property, RpcRequest.Callback callback);

  void setProperty(Property property, RpcRequest.Callback callback);

  void openDevice(String guid, RpcRequest.Callback callback);

  void closeDevice(int handle, RpcRequest.Callback callback);

  void getDeviceProperty(int handle, Property property, RpcRequest.Callback callback);

  void setDeviceProperty(int handle, Property property, RpcRequest.Callback callback);

  /**
   * Receives the connection's life cycle and the service's events.
   */
  interface Listener {
    void onConnected();

    void onNotification(Notification notification);

    void onError(RpcError rpcError);

    void onDisconnected();

    void onConnectionFailure(RpcError error);
  }
}
