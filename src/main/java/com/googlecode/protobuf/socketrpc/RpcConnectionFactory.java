package com.googlecode.protobuf.socketrpc;

import com.google.protobuf.MessageLite;

import java.io.Closeable;
import java.io.IOException;
import java.net.UnknownHostException;

/**
 * Controls the creation of connections for the rpc channel.
 * 
 */
public interface RpcConnectionFactory {

  /**
   * Returns a new connection.
   */
  Connection createConnection() throws UnknownHostException, IOException;

  /**
   * One Connection carries request/reply pairs: a message is written with sendProtoMessage and the
   * reply is parsed into the caller's builder by receiveProtoMessage.
   */
  public interface Connection extends Closeable {

    void sendProtoMessage(MessageLite message) throws IOException;

    void receiveProtoMessage(MessageLite.Builder builder) throws IOException;

    void close() throws IOException;

    boolean isClosed();
  }
}
