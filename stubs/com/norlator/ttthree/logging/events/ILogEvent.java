// Stand-in for the logging library (not available): the log model the client fills from the
// server's live log.
package com.norlator.ttthree.logging.events;

/** One decoded log event. */
public interface ILogEvent {

    byte[] getRawData();
}
