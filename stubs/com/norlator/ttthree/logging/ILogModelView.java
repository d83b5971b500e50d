// Stand-in for the logging library (not available): the log model the client fills from the
// server's live log.
package com.norlator.ttthree.logging;

/** Read access to a log model. */
public interface ILogModelView {

    /** Number of events kept. */
    int size();
}
