/*
 * Closeable two-way byte-stream connection. close declares no IOException, so callers need no
 * catch around it.
 */
package com.norlator.tworkbench.ttman.server.api.channel;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Channel extends Closeable {
	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	boolean isClosed();

	void close();
}
