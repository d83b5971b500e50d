/*
 * Exercises the client's operations against the server run by StandInTestBase. The operations
 * covered are connecting, sending configuration, loading suites, running test cases and control
 * parts, listing and stopping jobs, saving logs and shutting down. Most tests call connect() first
 * and then check results in one of two ways. The first is the RecordingHandler's event queue, read
 * strictly in order with next() or by prefix with await(). The second is lines of the loaded
 * suite's output, read with readUntil. logText unpacks log.txt from a saved log archive, and
 * ProjectAndCampaignTest uses it too.
 */
package com.norlator.tworkbench.ttman.server;

import static org.junit.Assert.*;

import com.norlator.tworkbench.ttman.server.api.Credentials;
import com.norlator.tworkbench.ttman.server.api.ExecuteTestCaseJob;
import com.norlator.tworkbench.ttman.server.api.Job;
import com.norlator.tworkbench.ttman.server.api.JobStatus;
import com.norlator.tworkbench.ttman.server.api.Parameter;
import com.norlator.tworkbench.ttman.server.api.TestCase;
import com.norlator.tworkbench.ttman.server.api.TestCaseStatus;
import com.norlator.tworkbench.ttman.server.api.VerdictKind;
import com.norlator.tworkbench.ttman.server.api.impl.job.JobImpl;
import com.norlator.tworkbench.ttman.server.impl.client.BaseTestAdapterConfiguration;
import com.norlator.tworkbench.ttman.server.impl.client.RemoteExecutionClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipFile;

import org.junit.Test;

/** The client's jobs against the execution server stand-in, through the factory's client. */
public class ExecutionClientTest extends StandInTestBase {

    @Test
    public void connectsAuthenticatesAndDisconnects() throws Exception {
        // A call made before connecting must fail with exactly this message, hence equals rather
        // than contains.
        try {
            client.listAvailableTestCases();
            fail("call while unconnected");
        } catch (IOException e) {
            assertEquals("No connection with server", e.getMessage());
        }
        // A rejected login must leave the client unconnected, which is checked before the real
        // connect.
        try {
            client.connect(HOST, server.getPort(), new Credentials("user", "wrong"), handler);
            fail("wrong credentials accepted");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("authenticating"));
        }
        assertFalse(((RemoteExecutionClient) client).isConnected());
        connect();
        assertTrue(((RemoteExecutionClient) client).isConnected());
        assertEquals("Execution server stand-in", client.getAttributes().getName());
        assertTrue(client.getAttributes().getAttributeNames().contains("name"));
        client.disconnect();
        assertFalse(((RemoteExecutionClient) client).isConnected());
        // After disconnect, attributes are still returned but their name is null, so getAttributes
        // does not throw while unconnected.
        assertNull(client.getAttributes().getName());
    }

    @Test
    public void isReachableOnlyWhileTheServerListens() throws Exception {
        // A fresh client that never connected, to show that isReachable works without a session.
        RemoteExecutionClient probe = new RemoteExecutionClient();
        assertTrue(probe.isReachable(HOST, server.getPort()));
        int closedPort;
        // Port 0 lets the OS choose a free port; closing the socket at the end of the try leaves a
        // port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            // An unreachable port is reported as an IOException, not as a false return.
            probe.isReachable(HOST, closedPort);
            fail("closed port reachable");
        } catch (IOException e) {
            // expected
        }
        connect();
        assertTrue(((RemoteExecutionClient) client).isReachable(HOST, server.getPort()));
        assertTrue(client.getProjectManager().listProjects().isEmpty());
    }

    @Test
    public void configurationReachesTheServer() throws Exception {
        connect();
        // Each setter is followed by readUntil on the suite's output, so the test blocks until the
        // setting is echoed back rather than only checking that the call returned.
        BufferedReader teOutput = reader(client.loadTestSuiteFromString("p", "testcase M t pass"));
        client.setEnvironmentVariables(Collections.singletonMap("HOME", "/h"), true);
        readUntil(teOutput, "environment: HOME=/h");
        client.setJVMArguments("-Xmx1g");
        // A single string argument is echoed as a key with an empty value, hence the trailing "=".
        readUntil(teOutput, "JVM arguments: -Xmx1g=");
        client.setJVMArguments(Collections.singletonMap("-Dx", "y"));
        readUntil(teOutput, "JVM arguments: -Dx=y");
        client.setModuleParameters(Collections.singleton(new Parameter("P", "UTF-8", "v".getBytes())));
        readUntil(teOutput, "module parameters: P=v");
        client.setTestAdapterConfiguration(new BaseTestAdapterConfiguration("a.jar", "x.Adapter", "desc",
                () -> "cfg".getBytes()));
        readUntil(teOutput, "test adapter: x.Adapter from a.jar (desc), plugin configuration cfg");
        client.reloadTestSystem(false);
        readUntil(teOutput, "reload test system: modules false");
        client.enableLogging(false, new int[] { 3 });
        readUntil(teOutput, "logging: false, events disabled [3]");
    }

    @Test
    public void loadsAndUnloadsTestSuites() throws Exception {
        connect();
        client.loadTestSuiteFromFile(SUITE);
        assertEquals("teStateChange STARTED", handler.next());
        // The main log model fills asynchronously, so it is polled every 50 ms for up to 10 s.
        long deadline = System.currentTimeMillis() + 10000;
        while (client.getMainLogModel().size() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(client.getMainLogModel().size() > 0);

        // The two-line string suite must report 2 test cases; unloading it afterwards must produce
        // a TERMINATED state change request.
        readUntil(reader(client.loadTestSuiteFromString("p", "testcase M a pass\ntestcase M b fail")), "2 test cases");
        client.unloadTestSuite("p");
        handler.await("teStateChange TERMINATED");

        try {
            client.loadTestSuiteFromFile(new File("no/such.suite"));
            fail("missing file loaded");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no/such.suite"));
        }
        try {
            client.loadTestSuiteFromString("p", "testcase M a pass\nbogus line");
            fail("bad line loaded");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("line 2"));
        }
    }

    @Test
    public void listsTestCasesAndControlModules() throws Exception {
        connect();
        client.loadTestSuiteFromFile(SUITE);
        // The set comparison relies on TestCase equality over module and name.
        assertEquals(new HashSet<>(Arrays.asList(new TestCase("Mod", "tcPass"), new TestCase("Mod", "tcFail"),
                new TestCase("Other", "tcQuiet"))), client.listAvailableTestCases());
        assertEquals(new HashSet<>(Arrays.asList("Mod", "Other")), client.listAvailableTestControlModules());
    }

    @Test
    public void executesTestCaseAndAnswersItsRequests() throws Exception {
        connect();
        client.loadTestSuiteFromFile(SUITE);
        // Waits for the suite's state change so that the test case is started only after loading
        // has been reported.
        handler.await("teStateChange");
        List<Parameter> parameters = Collections.singletonList(new Parameter("p", "UTF-8", "1".getBytes()));
        ExecuteTestCaseJob job = client.executeTestCase("Mod", "tcPass", parameters);
        // The started event carries the job id and the parameter count (1 here). The next four
        // requests must arrive in this order: message, selection, input, cancel.
        assertEquals("testCaseStarted Mod.tcPass " + job.getId() + " 1", handler.next());
        assertEquals("message Please start SUPL session.", handler.next());
        assertEquals("selection", handler.next());
        assertEquals("input", handler.next());
        assertEquals("cancel", handler.next());
        // The finish reason collects each answer RecordingHandler gave: OK, button 1, the typed
        // text and CANCELLED.
        assertEquals("testCaseFinished Mod.tcPass pass message OK; selection button 1; input \"typed\"; cancel CANCELLED",
                handler.next());
        job.join();
        assertEquals(JobStatus.FINISHED, job.getStatus());
        assertTrue(((JobImpl) job).getLogModel().size() > 0);
        try {
            // Null parameters are allowed, as in the other tests. Here the unknown name must fail
            // at start, with module and name in the message.
            client.executeTestCase("Mod", "missing", null);
            fail("unknown test case started");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Unknown test case Mod.missing"));
        }
    }

    @Test
    public void testCaseStatusIsKeyedByTheCallersJob() throws Exception {
        connect();
        client.loadTestSuiteFromFile(SUITE);
        ExecuteTestCaseJob job = client.executeTestCase("Mod", "tcFail", null);
        job.join();
        // The map must be keyed by the very Job that was passed in, so the caller can look the
        // status up with its own object.
        Map<Job, TestCaseStatus> status = client.getTestCaseStatus(job);
        assertEquals(Collections.singleton(job), status.keySet());
        assertEquals(JobStatus.FINISHED, status.keySet().iterator().next().getStatus());
        assertEquals(VerdictKind.fail, status.get(job).getVerdictKind());
        assertEquals("broken on purpose", status.get(job).getVerdictReason());
    }

    @Test
    public void executesControlPartAsChildJobs() throws Exception {
        connect();
        client.loadTestSuiteFromFile(SUITE);
        Job control = client.executeControl("Mod");
        handler.await("controlStarted Mod");
        handler.await("testCaseStarted Mod.tcPass");
        handler.await("testCaseStarted Mod.tcFail");
        assertEquals("controlFinished Mod tcPass=pass tcFail=fail", handler.await("controlFinished"));
        control.join();
        assertEquals(JobStatus.FINISHED, control.getStatus());
        // Two child jobs, one for each test case the control part ran.
        assertEquals(2, ((com.norlator.tworkbench.ttman.server.api.BatchExecuteJob) control).getChildrenJobs().size());
    }

    @Test
    public void listsAndStopsJobs() throws Exception {
        connect();
        client.loadTestSuiteFromFile(SUITE);
        // The gate holds the message request open, which keeps the job running while it is listed
        // and stopped. Counting the gate down afterwards releases the handler thread.
        handler.messageGate = new CountDownLatch(1);
        Job first = client.executeTestCase("Mod", "tcPass", null);
        handler.await("message");
        assertTrue(client.listExecutionJobs().contains(first));
        client.stopExecution(first);
        assertEquals(JobStatus.CANCELLED, first.getStatus());
        handler.messageGate.countDown();

        handler.messageGate = new CountDownLatch(1);
        Job second = client.executeTestCase("Mod", "tcPass", null);
        handler.await("message");
        // The no-argument stopExecution is checked the same way, on a second running job.
        client.stopExecution();
        assertEquals(JobStatus.CANCELLED, second.getStatus());
        handler.messageGate.countDown();
    }

    @Test
    public void listsAFinishedJobAsFinished() throws Exception {
        connect();
        client.loadTestSuiteFromFile(SUITE);
        Job finished = client.executeTestCase("Mod", "tcFail", null);
        finished.join();
        // The listed copy is found with indexOf, which depends on Job equality, and must report
        // FINISHED.
        List<Job> jobs = client.listExecutionJobs();
        assertEquals(JobStatus.FINISHED, jobs.get(jobs.indexOf(finished)).getStatus());
    }

    @Test
    public void clearsAndSavesTheLogInlineAndInPackets() throws Exception {
        connect();
        client.loadTestSuiteFromFile(SUITE);
        // Clearing before the run leaves only tcQuiet's entries, so the entry for loading the
        // suite must be absent.
        client.clearLog();
        client.executeTestCase("Other", "tcQuiet", null).join();
        File inline = tmp.newFile("inline.tlz");
        client.saveLog(inline);
        String log = logText(inline);
        assertFalse(log, log.contains("Loaded test suite"));
        assertTrue(log, log.contains("Test case Other.tcQuiet finished with verdict inconc"));

        // A limit of 10 makes the server send the log in packets instead of inline; the saved text
        // must match the inline version exactly.
        server.inlineLogLimit = 10;
        File packets = new File(tmp.getRoot(), "packets.tlz");
        client.saveLog(packets);
        assertEquals(log, logText(packets));

        client.clearLog();
        client.executeTestCase("Mod", "tcFail", null).join();
        // Saving again over the same file must replace it with only the second run's log.
        client.saveLog(packets);
        String second = logText(packets);
        assertTrue(second, second.contains("Test case Mod.tcFail finished") && !second.contains("tcQuiet"));
    }

    /**
     * Reads the log.txt entry of a saved log archive as UTF-8 text.
     */
    static String logText(File zip) throws IOException {
        try (ZipFile file = new ZipFile(zip)) {
            return new String(file.getInputStream(file.getEntry("log.txt")).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void shutdownStopsTheServer() throws Exception {
        connect();
        client.shutdownServer(true);
        // After shutdown the port must refuse connections; a successful connect fails the test.
        try (Socket socket = new Socket(HOST, server.getPort())) {
            fail("stand-in still accepts connections");
        } catch (ConnectException e) {
            // expected
        }
    }

    @Test
    public void droppedConnectionDisconnectsTheClient() throws Exception {
        connect();
        // Closes the server under a connected client; the next call must fail and leave the client
        // marked as unconnected.
        server.close();
        try {
            client.listAvailableTestCases();
            fail("call on a dropped connection");
        } catch (IOException e) {
            // expected
        }
        assertFalse(((RemoteExecutionClient) client).isConnected());
    }
}
