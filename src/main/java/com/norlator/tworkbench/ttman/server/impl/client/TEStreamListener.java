/*
 * Exposes the data arriving on a Channel as an InputStream a consumer reads at its own pace.
 * connect() builds a pipe, starts a Forwarder thread copying channel input into the pipe's writing
 * end, and wraps the reading end. Closing either the returned stream or the listener closes the
 * pipe's writing end and the channel, and waits for the thread to finish.
 */
package com.norlator.tworkbench.ttman.server.impl.client;

import com.norlator.tworkbench.ttman.server.api.channel.Channel;
import com.norlator.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class listens to a {@link Channel} and allows the consumer of this {@link TEStreamListener} to consume
 * the TE output stream delivered through the provided {@link Channel}.
 */
class TEStreamListener {

    private static Logger logger = LoggerFactory.getLogger(TEStreamListener.class);

    /**
     * Set only by internalConnect, so getInputStream() returns null on an instance made with the
     * bare constructor.
     */
    private InputStream inputStream;
    private Forwarder forwarder;

    public TEStreamListener() {}

    public static TEStreamListener connect(Channel channel) throws IOException {
        final TEStreamListener teStreamListener = new TEStreamListener();
        teStreamListener.internalConnect(channel);
        return teStreamListener;
    }

    private void internalConnect(Channel channel) throws IOException {
        // Need a Pipe for the combined stream:
        final PipedInputStream pipeOut;
        final PipedOutputStream pipeIn;

        // The Forwarder thread writes and the consumer reads, as piped streams require separate
        // threads; when the pipe buffer is full, writes block until the reader catches up.
        pipeOut = new PipedInputStream();
        try {
            pipeIn = new PipedOutputStream(pipeOut);
        } catch (IOException e) {
            throw new IOException("Failed to initialize pipe", e);
        }

        // Started here, so channel data flows into the pipe before getInputStream() is called,
        // until the pipe buffer fills.
        forwarder = new Forwarder(channel, pipeIn);
        forwarder.start();
        // The wrapper only delegates reads; its close shuts down the forwarder instead of closing
        // the pipe's reading end.
        inputStream = new InputStream() {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return pipeOut.read(b, off, len);
            }

            @Override
            public int read() throws IOException {
                return pipeOut.read();
            }

            @Override
            public void close() throws IOException {
                forwarder.close();
                try {
                    // join() waits for run() to end, so once close returns no thread writes to the
                    // pipe any more.
                    forwarder.join();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller; close then proceeds without
                    // waiting further.
                    Thread.currentThread().interrupt();
                }
                super.close();
            }
        };
    }

    /**
     * Returns an {@link InputStream} to the TE output.
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * Terminates the connection with the server and waits for the forwarding thread to end.
     */
    protected void close() {
        // Same shutdown as closing the stream from getInputStream(), without closing the wrapper
        // stream.
        forwarder.close();
        try {
            forwarder.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static final class Forwarder extends Thread {
        private PipedOutputStream pipeIn;
        private Channel channel;
        /**
         * Volatile so run() sees a close made from another thread; it only decides whether a copy
         * failure is logged.
         */
        private volatile boolean closed;

        public Forwarder(Channel channel, PipedOutputStream pipeIn) {
            closed = false;
            this.channel = channel;
            this.pipeIn = pipeIn;
        }

        public void close() {
            synchronized (this) {
                closed = true;
            }
            try {
                // Errors closing the pipe are ignored so the channel is still closed.
                pipeIn.close();
            } catch (IOException ioe) {
            }
            channel.close();
        }

        @Override
        public void run() {
            try {
                FileUtil.copy(channel.getInputStream(),pipeIn, true);
            } catch (Exception ex) {
                // A failure after close() was called is expected and not logged.
                if (!closed) {
                    logger.error("Exception forwarding te output", ex);
                }
            } finally {
                try {
                    // Closing the writing end in every case lets the reader see end of stream
                    // instead of waiting on a writer that has stopped.
                    pipeIn.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
