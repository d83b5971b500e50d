/*
 * Outcome of a save: success, optionally with the local file written, or failure holding an
 * exception; isOK() depends only on whether an exception was set.
 */
package com.norlator.tworkbench.ttman.server.impl.client;

import java.io.File;

public class SaveResult {
    private Exception exception = null;

    private File localFile = null;

    /** A save that succeeded without a local file to report. */
    public SaveResult() {
    }

    public SaveResult(File localFile) {
        this.localFile = localFile;
    }

    /**
     * Failure result; getLocalFile() stays null.
     */
    public SaveResult(Exception exception) {
        this.exception = exception;
    }

    public boolean isOK() {
        if (this.exception == null) {
            return true;
        } else {
            return false;
        }
    }

    public Exception getException() {
        return exception;
    }

    public File getLocalFile() {
        return localFile;
    }

}
