package com.norlator.tworkbench.ttman.server.impl.client.sync;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * abstract class for socket communication based publishers
 */
public abstract class AbstractPublisher implements Runnable {
	private static Logger logger = LoggerFactory.getLogger(AbstractPublisher.class);

	private final ServerSocket serverSocket;
	private final String name;
	private AtomicBoolean running = new AtomicBoolean(true);

	/**
	 * constructor
	 * 
	 * @param serverSocket
	 *            listen on this socket
	 * @param name
	 *            name of this publisher for debugging purposes
	 * @throws IOException
	 *             if the specified socket is null
	 */
	public AbstractPublisher(ServerSocket serverSocket, String name) throws IOException {
		this.serverSocket = serverSocket;
		this.name = name;
		// A null socket is logged under the publisher's name and rejected here, so run can use
		// serverSocket without checking it.
		if (serverSocket == null) {
			IOException e = new IOException("Cannot use server socket null");
			logger.error("Error publishing \"{}\"", name, e);
			throw e;
		}
	}

	/**
	 * accept connections from the serverSocket and delegate client handling to
	 * handleConnection
	 */
	public void run() {
		logger.debug("Publishing \"{}\"", name);
		try {
			while (isRunning()) {
				try {
					// Blocks until a client connects; a SocketTimeoutException only arrives if a
					// timeout was set on the socket, and it gives the loop a chance to notice a
					// stop while idle.
					final Socket clientSocket = serverSocket.accept();
					// A stop requested while blocked in accept takes effect here: the connection
					// that woke the loop is closed instead of handled.
					if (!isRunning()) {
						clientSocket.close();
						break;
					}
					// Runs on this thread, so the next accept waits until handleConnection
					// returns.
					handleConnection(clientSocket);
				} catch (SocketTimeoutException e) {
					if (!isRunning())
						break;
					// else ignore
				}
			}
		} catch (IOException e) {
			logger.error("Error publishing \"{}\"", name, e);
		}
		// Reached on every exit from the loop, so a stopped publisher cannot accept again.
		try {
			serverSocket.close();
		} catch (IOException e) {
			logger.debug("error closing \"{}\"", name, e);
		}
	}

	/**
	 * 
	 * @return running state of this publisher
	 */
	public boolean isRunning() {
		return running.get();
	}

	/**
	 * set running state of this server to false
	 */
	public void stop() {
		running.set(false);
	}

	protected abstract void handleConnection(Socket clientSocket);

	/**
	 * 
	 * @return name of this publisher
	 */
	public String getName() {
		return name;
	}

	/**
	 * shutdown this publisher.
	 * 
	 * This method does not handle connections anymore after it was called.
	 */
	public void shutdown() {
		running.set(false);
	}
}
