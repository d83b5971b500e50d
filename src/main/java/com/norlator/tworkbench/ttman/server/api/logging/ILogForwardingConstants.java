/*
 * Command bytes that open each record of the forwarded log stream.
 */
package com.norlator.tworkbench.ttman.server.api.logging;

public interface ILogForwardingConstants {
    byte FORWARD_DONE = 0;
    byte FORWARD_EVENT = 1;
    byte FORWARD_ATTACHMENT = 2;
}
