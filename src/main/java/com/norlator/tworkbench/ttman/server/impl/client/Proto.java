package com.norlator.tworkbench.ttman.server.impl.client;

import com.norlator.tworkbench.ttman.server.api.ExecutionServerMode;
import com.norlator.tworkbench.ttman.server.api.ExecutorCapability;
import com.norlator.tworkbench.ttman.server.api.ExecutorRequirements;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServerMessages;

/**
 * Converts client-side execution types into generated protobuf messages: executor requirements
 * into a requirements builder, and the execution server mode into the mode enum of the
 * authentication request.
 */
public class Proto {

    public static ExecutionServerMessages.ExecutorRequirements.Builder toProto(
            ExecutorRequirements executorRequirements) {
        // Returns the builder without building it, so callers can add fields or embed it. Null
        // requirements give an empty builder, and each capability contributes only its name; for
        // example, capabilities "a" and "b" become two entries in that order.
        ExecutionServerMessages.ExecutorRequirements.Builder requirements = ExecutionServerMessages.ExecutorRequirements
                .newBuilder();
        if (executorRequirements != null) {
            for (ExecutorCapability capability : executorRequirements
                    .getCapabilities()) {
                ExecutionServerMessages.ExecutorCapability.Builder protoCapability = ExecutionServerMessages.ExecutorCapability
                        .newBuilder();
                protoCapability.setName(capability.getName());
                requirements.addCapabilities(protoCapability);
            }
        }
        return requirements;
    }

    public static ExecutionServer.AuthenticationRequest.Mode toProto(ExecutionServerMode mode) {
        // Modes other than the two listed throw a RuntimeException, and a null mode fails with a
        // NullPointerException at the switch.
        switch (mode) {
        case TC_EXECUTION:
            return ExecutionServer.AuthenticationRequest.Mode.TC_EXECUTION;

        case CAMPAIGN_EXECUTION:
            return ExecutionServer.AuthenticationRequest.Mode.CAMPAIGN_EXECUTION;
            
        default:
            throw new RuntimeException("Unknown mode \"" + mode + "\"");
        }
    }

}
