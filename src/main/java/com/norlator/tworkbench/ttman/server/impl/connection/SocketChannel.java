/*
 * Adapts one connected Socket to the Channel interface: the streams, the closed state and closing
 * all go to that single socket. close() swallows the socket's IOException, so to callers it always
 * returns normally. toString shows the local port and the remote address, which is handy when
 * several channels show up in logs.
 */
package com.norlator.tworkbench.ttman.server.impl.connection;

import com.norlator.tworkbench.ttman.server.api.channel.Channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** Channel over a connected socket. */
public class SocketChannel implements Channel {
	private final Socket socket;

	public SocketChannel(Socket socket) {
		this.socket = socket;
	}

	public Socket getSocket() {
		return socket;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	@Override
	public boolean isClosed() {
		return socket.isClosed();
	}

	@Override
	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// closing anyway
		}
	}

	@Override
	public String toString() {
		return "SocketChannel " + socket.getLocalPort() + "->" + socket.getRemoteSocketAddress();
	}
}
