package com.norlator.tworkbench.ttman.server.impl.connection;

import com.google.protobuf.MessageLite;
import com.googlecode.protobuf.socketrpc.RpcConnectionFactory;
import com.norlator.tworkbench.ttman.server.api.channel.Channel;
import com.norlator.tworkbench.ttman.server.impl.connection.BaseTTmanRpcConnectionFactory.Direction;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Exposes only certain TTmanConnection operations considering whether the connection is used for sending or receiving,
 * which will be called frequently. Only one thread can send or receive data over a single connection at the same time.
 * 
 */
public class ConnectionAdapter implements RpcConnectionFactory.Connection {

	private Channel ttmanConnection;

	/**
	 * One permit means idle. createConnection takes it, and the operation of the opposite
	 * direction gives it back, so the adapter stays busy across a whole request/reply pair.
	 */
	private Semaphore idleSemaphore = new Semaphore(1);

	private BaseTTmanRpcConnectionFactory.Direction direction;

	public ConnectionAdapter(Channel ttmanConnection, Direction direction) {
		super();
		this.ttmanConnection = ttmanConnection;
		this.direction = direction;
	}

	@Override
	public void sendProtoMessage(MessageLite message) throws IOException {
		// mark connection as busy
		if (Direction.SEND.equals(direction)) {
			// A SEND adapter is busy from sending until receiveProtoMessage reads the reply.
			// Draining also drops any extra permit left by earlier releases.
			idleSemaphore.drainPermits();
		}
		try {
			OutputStream out = ttmanConnection.getOutputStream();
			message.writeDelimitedTo(out);
			out.flush();
		} catch (IOException e) {
			// The failure is rethrown. Once the channel reports closed, createConnection throws
			// "Connection closed" to later callers.
			ttmanConnection.close();
			throw e;
		} finally {
			if (Direction.RECEIVE.equals(direction)) {
				idleSemaphore.release();
			}
		}

	}

	@Override
	public void receiveProtoMessage(MessageLite.Builder messageBuilder) throws IOException {
		// mark connection as busy
		if (Direction.RECEIVE.equals(direction)) {
			// A RECEIVE adapter is busy from reading a request until its reply is sent.
			idleSemaphore.drainPermits();
		}
		try {
			InputStream in = ttmanConnection.getInputStream();
			messageBuilder.mergeDelimitedFrom(in);

		} catch (IOException e) {
			ttmanConnection.close();
			throw e;
		} finally {
			if (Direction.SEND.equals(direction)) {
				idleSemaphore.release();
			}
		}
	}

	/**
	 * Leaves the channel open, because every caller of the factory shares this one adapter. The
	 * factory closes its channels in its own close().
	 */
	@Override
	public void close() throws IOException {
		// do not close underlying connection
	}

	public boolean isClosed() {
		return ttmanConnection.isClosed();
	}

	/**
	 * Checks whether no {@link #sendProtoMessage(MessageLite)} or
	 * {@link #receiveProtoMessage(com.google.protobuf.MessageLite.Builder)} operation is currently executed
	 * 
	 * @param timeout
	 *            the maximum time to wait
	 * @param unit
	 *            the time unit of the timeout argument
	 * @return returns true if connection available within given timeout, otherwise false
	 * @throws InterruptedException
	 */
	public boolean waitForIdle(long timeout, TimeUnit unit) throws InterruptedException {
		return idleSemaphore.tryAcquire(timeout, unit);
	}
}
