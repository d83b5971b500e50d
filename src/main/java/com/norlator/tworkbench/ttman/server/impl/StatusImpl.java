/*
 * Holds a status kind and message pair with no setters; OK and CANCELLED are shared constants
 * whose message text equals the kind name.
 */
package com.norlator.tworkbench.ttman.server.impl;

import com.norlator.tworkbench.ttman.server.api.Status;
import com.norlator.tworkbench.ttman.server.api.StatusKind;

public class StatusImpl implements Status {

	public static final StatusImpl OK = new StatusImpl(StatusKind.OK, "OK");
	public static final StatusImpl CANCELLED = new StatusImpl(StatusKind.CANCELLED, "CANCELLED");
	
	private StatusKind kind;
	private String message;
	
	public StatusImpl(StatusKind kind, String message){
		this.kind = kind;
		this.message = message;
	}
	
	@Override
	public StatusKind getKind() {
		return kind;
	}

	@Override
	public String getMessage() {
		return message;
	}

}
