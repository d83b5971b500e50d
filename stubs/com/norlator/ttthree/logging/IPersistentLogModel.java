// Stand-in for the logging library (not available): the log model the client fills from the
// server's live log.
package com.norlator.ttthree.logging;

import java.io.File;
import java.io.IOException;

public interface IPersistentLogModel extends ILogModelView {

    void addLogEvent(byte[] rawEvent) throws IOException;

    void addAttachment(String originalPath, String description, File content) throws IOException;

    void flush();

    void dispose();
}
