/*
 * Each test gets a new ExecutionServerStandIn, with its projects folder inside the JUnit temporary
 * folder, and a client that is not yet connected. stop() disconnects the client before closing the
 * server. connect() logs in with the same login and password the server was built with and reports
 * events to handler. readUntil and reader() let a test scan a UTF-8 stream line by line for an
 * expected text.
 */
package com.norlator.tworkbench.ttman.server;

import com.norlator.tworkbench.ttman.server.api.Credentials;
import com.norlator.tworkbench.ttman.server.api.ExecutionServerFactory;
import com.norlator.tworkbench.ttman.server.api.IExecutionServer;
import com.norlator.tworkbench.ttman.server.standin.ExecutionServerStandIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/** Starts the execution server stand-in on a free port for each test, with a client for it. */
public abstract class StandInTestBase {
    static final String HOST = "127.0.0.1";
    static final File SUITE = new File("examples/suite.txt");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public Timeout timeout = Timeout.seconds(90);

    ExecutionServerStandIn server;
    IExecutionServer client;
    RecordingHandler handler = new RecordingHandler();

    @Before
    public void start() throws Exception {
        // Port 0 makes the system pick a free port, which connect() reads back through getPort().
        server = new ExecutionServerStandIn(0, "user", "password", tmp.newFolder("projects"));
        client = new ExecutionServerFactory().createClient();
    }

    @After
    public void stop() throws Exception {
        try {
            client.disconnect();
        } catch (IOException e) {
            // the stand-in may be gone already
        }
        server.close();
    }

    void connect() throws Exception {
        client.connect(HOST, server.getPort(), new Credentials("user", "password"), handler);
    }

    static String readUntil(BufferedReader teOutput, String text) throws IOException {
        for (String line = teOutput.readLine(); line != null; line = teOutput.readLine()) {
            if (line.contains(text)) {
                return line;
            }
        }
        // Reaching end of stream without a match fails the test and names the missing text; lines
        // after a match stay in the reader, so a later call continues from there.
        throw new AssertionError("TE output ended before \"" + text + "\"");
    }

    static BufferedReader reader(InputStream in) {
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
}
