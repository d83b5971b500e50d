/*
 * Reports a TE state change for a session together with its RMI port, RMI id and debug port.
 */
package com.norlator.tworkbench.ttman.server.impl;

public class TEStateChange extends AbstractTERequest {
	public static enum TEState {NONE, STARTING, STARTED, SUSPENDED, TERMINATED};

	private final int rmiPort;
	private final TEState state;
	private final String rmiId;
	private final int debugPort;
    
    public String getRmiId() {
        return rmiId;
    }
    
	public TEState getState() {
		return state;
	}
	
	public int getRmiPort() {
		return rmiPort;
	}

    public int getDebugPort() {
        return debugPort;
    }

    /**
     * Arguments come in the order rmiPort, rmiId, debugPort, state, which differs from the field
     * order.
     */
    public TEStateChange(final String sessionId, final int rmiPort, final String rmiId, final int debugPort, final TEState state) {
		super(sessionId, Kind.teStateChange);
		this.rmiPort = rmiPort;
		this.rmiId = rmiId;
        this.debugPort = debugPort;
		this.state = state;
	}
	
}
