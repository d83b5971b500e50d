/*
 * Cancel request for a session, optionally listing SUT action ids.
 */
package com.norlator.tworkbench.ttman.server.impl;

import java.util.Collections;
import java.util.List;

public class TECancelRequest extends AbstractTERequest {

    private final List<Integer> sutActionIds;

    public TECancelRequest(String sessionId) {
        // The session-only form passes an empty list, so the getter never yields null for it.
        this(sessionId, Collections.emptyList());
    }

    public TECancelRequest(String sessionId, List<Integer> sutActionIds) {
        super(sessionId, Kind.cancel);
        this.sutActionIds = sutActionIds;
    }

    public List<Integer> getSutActionIds() {
        return sutActionIds;
    }
}
