/*
 * Input request for a session that bundles signature, message, encoding, encoded value and
 * duration, all fixed at construction.
 */
package com.norlator.tworkbench.ttman.server.impl;

public class TEInputRequest extends AbstractTERequest {
    private final String signature;
    private final String message;
    private final String encoding;
    private final byte[] encodedValue;
    private final float duration;

    public TEInputRequest(final String sessionId, final String signature, final String message,
            final String encoding, final byte[] encodedValue, final float duration) {
        super(sessionId, Kind.input);
        this.signature = signature;
        this.message = message;
        this.encoding = encoding;
        // The byte array is kept by reference and handed out unchanged by getEncodedValue, so
        // changes by either side are visible to the other.
        this.encodedValue = encodedValue;
        this.duration = duration;
    }

    public String getMessage() {
        return this.message;
    }

    public String getEncoding() {
        return this.encoding;
    }

    public byte[] getEncodedValue() {
        return this.encodedValue;
    }

    public float getDuration() {
        return this.duration;
    }

    public String getSignature() {
        return this.signature;
    }
}
