/*
 * Base for requests tied to a session, storing the session id and a kind that each subclass
 * constructor fixes.
 */
package com.norlator.tworkbench.ttman.server.impl;

import com.norlator.tworkbench.ttman.server.api.ITERequest;

public class AbstractTERequest implements ITERequest {
	
	private Kind kind;
	private String sessionId;
	
	protected AbstractTERequest(String sessionId, Kind kind) {
		this.kind = kind;
		this.sessionId = sessionId;
	}

	@Override
	public Kind getKind() {
		return kind;
	}

	public String getSessionId() {
		return sessionId;
	}

}
