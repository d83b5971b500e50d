// Stand-in for the socket-rpc library's interface of the same name (that library is not served).
package com.googlecode.protobuf.socketrpc;

import java.io.Closeable;
import java.io.IOException;

/**
 * A connection factory that owns resources and is closed when no longer used.
 */
public interface ServerRpcConnectionFactory extends RpcConnectionFactory, Closeable {

  @Override
  void close() throws IOException;
}
