/*
 * Opens a Channel to the given port and reports failure with IOException.
 */
package com.norlator.tworkbench.ttman.server.api.channel;

import java.io.IOException;

public interface ClientChannelDispatcher {
	Channel connectToChannel(int port) throws IOException;
}
