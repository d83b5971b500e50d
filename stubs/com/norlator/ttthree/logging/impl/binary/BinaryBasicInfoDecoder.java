// Stand-in for the logging library (not available): the log model the client fills from the
// server's live log.
package com.norlator.ttthree.logging.impl.binary;

import java.nio.charset.StandardCharsets;

/** A one-line description of an event record, for debug output. */
public class BinaryBasicInfoDecoder {

    public static String decodeBasicInfo(byte[] rawEvent) {
        return rawEvent.length + " bytes: " + new String(rawEvent, StandardCharsets.UTF_8);
    }
}
