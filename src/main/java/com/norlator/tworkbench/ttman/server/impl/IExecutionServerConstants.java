package com.norlator.tworkbench.ttman.server.impl;

/**
 * Server version pair, read together as major.minor, here 5.0.
 */
public interface IExecutionServerConstants {

    /**
     * Major version of the server.
     */
    int SERVER_MAJOR_VERSION = 5;

    /**
     * Minor version of the server.
     */
    int SERVER_MINOR_VERSION = 0;
}
