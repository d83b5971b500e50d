package com.norlator.tworkbench.ttman.server.impl.connection;

import com.googlecode.protobuf.socketrpc.RpcConnectionFactory;
import com.googlecode.protobuf.socketrpc.ServerRpcConnectionFactory;

import java.io.Closeable;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

/**
 * Provides a direction dependent (send, receive) access to a single, on demand created rpc connection with the given
 * service or client. The connection will be created when
 * {@link #createConnection()} is called for the first time. Each subsequent call will block until connection is
 * available again. As a result every direction of the connection can only be accessed by one thread.
 * 
 * Subclasses must provide a way to initialize the concrete connection.
 * 
 */
public abstract class BaseTTmanRpcConnectionFactory implements ServerRpcConnectionFactory, Closeable {
	public static enum Direction {
		SEND, RECEIVE
	}

	/**
	 * Volatile so the unlocked first null check sees a fully built adapter. It is written only
	 * once, inside the lock.
	 */
	private volatile ConnectionAdapter rpcConnection;

	private Direction direction;

	public BaseTTmanRpcConnectionFactory(Direction direction) {
		this.direction = direction;
	}

	// synchronized to prevent rpcConnection initialization by several threads
	public RpcConnectionFactory.Connection createConnection() throws UnknownHostException, IOException {
		if (rpcConnection == null) {
			synchronized (this) {
				if (rpcConnection == null) {
					rpcConnection = initRpcConnection(direction);
				}
			}
		}

		// wait for connection to be available
		boolean isIdle = false;
		// Rechecks closure once a minute so a waiter never blocks forever on a channel that closed
		// while busy. A true result takes the idle permit, which the matching send/receive pair
		// later returns.
		while (!isIdle) {
			if (rpcConnection.isClosed()) {
				throw new IOException("Connection closed");
			}
			try {
				// wait up to one minute before checking again
				isIdle = rpcConnection.waitForIdle(1, TimeUnit.MINUTES);
			} catch (InterruptedException e) {
				// Restores the interrupt flag before wrapping the exception, because the signature
				// only allows IOException.
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted while waiting for connection", e);
			}
		}

		return rpcConnection;
	}

	// called lazily from createConnection() on first use
	abstract protected ConnectionAdapter initRpcConnection(Direction direction) throws IOException;

}
