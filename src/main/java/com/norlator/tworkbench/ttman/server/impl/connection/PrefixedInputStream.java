/*
 * Wraps an input stream so reads first hand out the bytes of a fixed prefix array and then pass
 * straight through to the wrapped stream. One counter records how far into the prefix reads have
 * got, and since it only grows the prefix is served once.
 */
package com.norlator.tworkbench.ttman.server.impl.connection;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream wrapper returning raw prefix bytes before passing on the input of the wrapped stream.
 */
final class PrefixedInputStream extends InputStream {
    private final InputStream inputStream;
    private final byte[] prefix;
    private final int prefixLen;
    /**
     * Index of the next prefix byte; reaching prefixLen switches all reads to the wrapped stream.
     */
    private int readFromPrefix = 0;

    public PrefixedInputStream(InputStream inputStream, byte[] prefix) {
        this.inputStream = inputStream;
        this.prefix = prefix;
        this.prefixLen = prefix.length;
    }

    @Override
    public int read() throws IOException {
        if (readFromPrefix >= prefixLen) {
            return inputStream.read();
        }
        // Masking keeps the result in 0..255, so a prefix byte 0xFF returns 255 rather than -1,
        // which would read as end of stream.
        return prefix[readFromPrefix++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (readFromPrefix >= prefixLen) {
            return inputStream.read(b, off, len);
        }

        int remaining = prefixLen - readFromPrefix;
        // A bulk read returns only prefix bytes, never mixing in stream data; with 3 prefix bytes
        // left and len 10 it returns 3, and the next call reads the wrapped stream.
        int read = Math.min(remaining, len);
        System.arraycopy(prefix, readFromPrefix, b, off, read);
        readFromPrefix += read;
        return read;
    }
}
