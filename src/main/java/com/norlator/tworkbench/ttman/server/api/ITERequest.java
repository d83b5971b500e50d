package com.norlator.tworkbench.ttman.server.api;

/**
 * A request the test executable puts to the client; its kind tells which request class it is.
 */
public interface ITERequest {

	enum Kind {
		cancel, input, message, selection, teStateChange
	}

	Kind getKind();

	String getSessionId();
}
