// Stand-in for the logging library (not available): the log model the client fills from the
// server's live log.
package com.norlator.ttthree.logging;

public interface ILogModelFactory {

    IPersistentLogModel createPersistentLogModel();
}
