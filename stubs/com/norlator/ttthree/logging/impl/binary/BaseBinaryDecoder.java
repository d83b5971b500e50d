// Stand-in for the logging library (not available): the log model the client fills from the
// server's live log.
package com.norlator.ttthree.logging.impl.binary;

import com.norlator.ttthree.logging.events.ILogEvent;

/** Turns the bytes of one forwarded event record into an event. */
public class BaseBinaryDecoder {

    public ILogEvent decode(byte[] rawEvent) {
        byte[] data = rawEvent.clone();
        return () -> data;
    }
}
