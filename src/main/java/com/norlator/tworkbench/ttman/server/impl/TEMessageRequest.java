/*
 * Message request for a session, tied to one SUT action id, with an optional duration.
 */
package com.norlator.tworkbench.ttman.server.impl;

/**
 * Request carrying a message for the TE.
 */
public class TEMessageRequest extends AbstractTERequest {
	private final String message;

	private final int sutActionId;

	private final float duration;

	public TEMessageRequest(String sessionId, int sutActionId, String message) {
		// Without a given duration the request uses Float.POSITIVE_INFINITY, so no finite limit is
		// stored.
		this(sessionId, sutActionId, message, Float.POSITIVE_INFINITY);
	}
	
	public TEMessageRequest(String sessionId, int sutActionId, String message, float duration) {
		super(sessionId, Kind.message);
		this.sutActionId = sutActionId;
		this.message = message;
		this.duration = duration;
	}
	
	public String getMessage() {
		return this.message;
	}
	
	public int getSutActionId() {
		return sutActionId;
	}

	public float getDuration() {
		return duration;
	}
}
