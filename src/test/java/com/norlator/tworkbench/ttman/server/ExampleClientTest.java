/*
 * Runs the command-line example client end to end, in two ways. The first test calls it
 * in-process, with System.out captured and a TestDeviceStandIn recording the commands sent to the
 * device. The second starts it as a child JVM to check its usage text and exit status. The first
 * test checks the printed progress lines, that the log file was written, and the exact order of
 * the four device commands.
 */
package com.norlator.tworkbench.ttman.server;

import static org.junit.Assert.*;

import com.norlator.tworkbench.ttman.server.example.client.TTmanExampleClient;
import com.norlator.tworkbench.ttman.server.standin.TestDeviceStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/** The command-line program against the execution server and test device stand-ins. */
public class ExampleClientTest extends StandInTestBase {

    @Test
    public void runsTestCaseAnswersRequestsAndSavesTheLog() throws Exception {
        // The expected log file name is built from the test case name and today's date in
        // dd-MM-yyyy form, in the working directory.
        File logFile = new File("tcPass-" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + ".tlz");
        ByteArrayOutputStream deviceOutput = new ByteArrayOutputStream();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Keeps the real System.out so the finally block can restore it even if main throws;
        // otherwise later tests would print into this buffer.
        PrintStream console = System.out;
        System.setProperty("ttman.device.address", HOST);
        try (TestDeviceStandIn device = new TestDeviceStandIn(TestDeviceStandIn.PORT,
                new PrintStream(deviceOutput, true, "UTF-8"))) {
            System.setOut(new PrintStream(output, true, "UTF-8"));
            TTmanExampleClient.main(new String[] { HOST, String.valueOf(server.getPort()), SUITE.getPath(), "Mod", "tcPass" });
        } finally {
            System.setOut(console);
        }
        String printed = output.toString("UTF-8");
        assertTrue(printed, printed.contains("started test case Mod.tcPass"));
        assertTrue(printed, printed.contains("finished test case Mod.tcPass with verdict pass reason message OK; selection button"));
        assertTrue(printed, printed.contains("Execution status: FINISHED verdict pass (1)"));
        assertTrue(printed, printed.contains("disconnecting from server"));
        // delete() returning true proves the log file was written and also removes it, so runs
        // leave no file behind.
        assertTrue(printed, logFile.delete());
        String[] commands = deviceOutput.toString("UTF-8").split("\n");
        // Exactly four device commands are expected in this order: a push, an am start, then GPS
        // switched off (0) and back on (1).
        assertEquals(4, commands.length);
        assertTrue(commands[0], commands[0].contains("\"push\""));
        assertTrue(commands[1], commands[1].contains("am start"));
        assertTrue(commands[2], commands[2].contains("ActivateGPS --ei gps 0"));
        assertTrue(commands[3], commands[3].contains("ActivateGPS --ei gps 1"));
    }

    @Test
    public void wrongArgumentCountPrintsUsage() throws Exception {
        // A separate JVM with the same java binary and class path, so the client's exit status can
        // be observed as a process result.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), TTmanExampleClient.class.getName(), "only-one").start();
        // Output is read to the end before waitFor, so the child never blocks writing to a full
        // pipe.
        String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(255, process.waitFor());
        assertTrue(printed, printed.startsWith("Usage1: TTmanExampleClient <CLF file>"));
    }
}
