/*
 * Checks publishing, listing and deleting projects through the project manager, loading a suite
 * from a published project, and running campaigns through a campaign client. project() builds a
 * small folder with two text files and a campaign file holding two test cases. onServer maps a
 * path into the projects folder under the temporary root, so tests can read back what arrived
 * there. campaignClient connects a separate campaign client and publishes that folder as demo
 * before returning it.
 */
package com.norlator.tworkbench.ttman.server;

import static org.junit.Assert.*;

import com.norlator.tworkbench.ttman.server.api.BatchExecuteJob;
import com.norlator.tworkbench.ttman.server.api.Credentials;
import com.norlator.tworkbench.ttman.server.api.EmptyExecutionHandler;
import com.norlator.tworkbench.ttman.server.api.ExecuteCampaignJob;
import com.norlator.tworkbench.ttman.server.api.ExecutionServerFactory;
import com.norlator.tworkbench.ttman.server.api.ICampaignExecution;
import com.norlator.tworkbench.ttman.server.api.IExecutionBase;
import com.norlator.tworkbench.ttman.server.api.IProjectManager;
import com.norlator.tworkbench.ttman.server.api.Job;
import com.norlator.tworkbench.ttman.server.api.Parameter;
import com.norlator.tworkbench.ttman.server.api.TestCase;
import com.norlator.tworkbench.ttman.server.api.TestCaseStatus;
import com.norlator.tworkbench.ttman.server.impl.client.RemoteExecutionClient;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** Publishing projects and running campaigns against the execution server stand-in. */
public class ProjectAndCampaignTest extends StandInTestBase {

    static void write(File file, String text) throws IOException {
        // Parent folders are created first so nested paths such as sub/b.txt can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    File project() throws IOException {
        File folder = tmp.newFolder("demo");
        write(new File(folder, "a.txt"), "first");
        write(new File(folder, "sub/b.txt"), "bee");
        // One passing and one failing test case, with a message line between them.
        write(new File(folder, "campaign.txt"), "testcase M one pass\nmessage hello\ntestcase M two fail\n");
        return folder;
    }

    File onServer(String path) {
        return new File(new File(tmp.getRoot(), "projects"), path);
    }

    @Test
    public void publishesFoldersBySyncAndArchivesByZip() throws Exception {
        connect();
        IProjectManager projects = client.getProjectManager();
        File folder = project();
        // Flag 0 publishes under the given name, with neither override nor clash avoidance.
        assertEquals("demo", projects.publishProject("demo", folder, 0));
        assertEquals("first", read(onServer("demo/a.txt")));
        assertEquals("bee", read(onServer("demo/sub/b.txt")));

        // Changes the local folder in three ways: a.txt modified, sub/b.txt deleted, c.txt added.
        write(new File(folder, "a.txt"), "second version");
        Files.delete(new File(folder, "sub/b.txt").toPath());
        write(new File(folder, "c.txt"), "new");
        // A folder already sits where c.txt goes on the server, so publishing with OVERRIDE must
        // replace it with the file.
        assertTrue(onServer("demo/c.txt/folder").mkdirs());
        assertEquals("demo", projects.publishProject("demo", folder, IExecutionBase.OVERRIDE));
        assertEquals("second version", read(onServer("demo/a.txt")));
        assertEquals("new", read(onServer("demo/c.txt")));
        // A file deleted locally must also disappear on the server when republished.
        assertFalse(onServer("demo/sub/b.txt").exists());

        File zip = new File(tmp.getRoot(), "zipped.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            out.putNextEntry(new ZipEntry("dir/z.txt"));
            out.write("zipped".getBytes(StandardCharsets.UTF_8));
        }
        // A zip archive is unpacked into the project folder, keeping the paths of its entries.
        assertEquals("packed", projects.publishProject("packed", zip, 0));
        assertEquals("zipped", read(onServer("packed/dir/z.txt")));
        // With a null name the project takes the archive's file name without its extension:
        // zipped.zip becomes zipped.
        assertEquals("zipped", projects.publishProject(null, zip, 0));
        assertEquals("zipped", read(onServer("zipped/dir/z.txt")));

        File notZip = tmp.newFile("plain.txt");
        // A plain file that is not a zip is refused, and so is a path that does not exist.
        assertPublishRefused(projects, notZip, "Only zip archive supported");
        assertPublishRefused(projects, new File(tmp.getRoot(), "missing"), "does not exist");
    }

    static void assertPublishRefused(IProjectManager projects, File location, String reason) {
        // Publishing must throw an IOException whose message contains the given reason.
        try {
            projects.publishProject("x", location, 0);
            fail(location + " published");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(reason));
        }
    }

    @Test
    public void nameClashesAreRefusedOrAvoided() throws Exception {
        connect();
        IProjectManager projects = client.getProjectManager();
        File folder = project();
        projects.publishProject("demo", folder, 0);
        try {
            // Publishing the same name again with no flags must fail.
            projects.publishProject("demo", folder, 0);
            fail("existing project replaced without OVERRIDE");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("exists"));
        }
        // AVOID_NAME_CLASH publishes under a suffixed name instead, here demo-1, with the same
        // content.
        assertEquals("demo-1", projects.publishProject("demo", folder, IExecutionBase.AVOID_NAME_CLASH));
        assertEquals("first", read(onServer("demo-1/a.txt")));
    }

    @Test
    public void listsAndDeletesProjects() throws Exception {
        connect();
        IProjectManager projects = client.getProjectManager();
        File folder = project();
        projects.publishProject("one", folder, 0);
        projects.publishProject("two", folder, 0);
        // The list is compared as an ordered list, so the projects must come back in this order.
        assertEquals(Arrays.asList("one", "two"), projects.listProjects());
        projects.deleteProject("one");
        // Deleting through the client works the same way as through the project manager.
        client.deleteProject("two");
        assertTrue(projects.listProjects().isEmpty());
        try {
            projects.deleteProject("unknown");
            fail("unknown project deleted");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("unknown"));
        }
    }

    @Test
    public void deprecatedPublishOfAFileUriUsesTheProjectManager() throws Exception {
        connect();
        File folder = project();
        // A file URI is published like a folder; the trailing null argument is accepted.
        assertEquals("old", client.publishProject(folder.toURI(), "old", 0, null));
        assertEquals("first", read(onServer("old/a.txt")));
    }

    @Test
    public void loadsSuiteFromPublishedProject() throws Exception {
        connect();
        client.getProjectManager().publishProject("demo", project(), 0);
        // Loads by project name plus a path inside the project.
        readUntil(reader(client.loadTestSuiteFromFile("demo", "campaign.txt")), "2 test cases");
        // Each pair has a null or blank project name, or a null or empty path, and each must raise
        // IllegalArgumentException.
        for (String[] arguments : new String[][] { { null, "campaign.txt" }, { " ", "campaign.txt" }, { "demo", null },
                { "demo", "" } }) {
            try {
                client.loadTestSuiteFromFile(arguments[0], arguments[1]);
                fail("loaded with " + Arrays.toString(arguments));
            } catch (IllegalArgumentException e) {
                // expected
            }
        }
    }

    ICampaignExecution campaignClient(com.norlator.tworkbench.ttman.server.api.IExecutionHandler handler)
            throws Exception {
        ICampaignExecution campaigns = new ExecutionServerFactory().createCampaignClient(InetAddress.getByName(HOST),
                server.getPort());
        // Uses the credentials the server accepts, unlike "wrong" in ExecutionClientTest.
        campaigns.connect(HOST, server.getPort(), new Credentials("user", "password"), handler);
        campaigns.getProjectManager().publishProject("demo", project(), 0);
        return campaigns;
    }

    @Test
    public void runsCampaignAndFetchesItsLog() throws Exception {
        ICampaignExecution campaigns = campaignClient(handler);
        ExecuteCampaignJob job = campaigns.enqueueCamapign("demo", "campaign.txt", null);
        assertEquals("campaignStarted demo/campaign.txt", handler.next());
        // Only the first 21 characters, "testCaseStarted M.one", are compared, because the rest of
        // the event holds the job id and the parameter count.
        assertEquals("testCaseStarted M.one", handler.await("testCaseStarted").substring(0, 21));
        // The trailing space shows that the verdict reason of M.two is an empty string.
        assertEquals("testCaseFinished M.two fail ", handler.await("testCaseFinished M.two"));
        assertEquals("campaignFinished demo/campaign.txt", handler.next());
        job.join();
        assertEquals(2, ((BatchExecuteJob) job).getChildrenJobs().size());
        // The campaign job's log file is read as a log archive.
        String log = ExecutionClientTest.logText(job.getLog());
        assertTrue(log, log.contains("Test case M.two finished with verdict fail"));

        // After the campaign client disconnects, a fresh connection through the ordinary client
        // must still list the campaign job by id.
        campaigns.disconnect();
        assertFalse(((RemoteExecutionClient) campaigns).isConnected());
        connect();
        boolean kept = false;
        for (Job listed : client.listExecutionJobs()) {
            kept |= listed.getId().equals(job.getId());
        }
        assertTrue("campaign job kept after disconnect", kept);
    }

    @Test
    public void plainHandlerGetsTestCaseCallbacksOfACampaign() throws Exception {
        StringBuilder calls = new StringBuilder();
        // A handler that overrides only testCaseFinished must still receive each campaign test
        // case, in order: one, then two.
        ICampaignExecution campaigns = campaignClient(new EmptyExecutionHandler() {
            @Override
            public void testCaseFinished(Job job, TestCase testcase, TestCaseStatus status, List<Parameter> parameters) {
                calls.append(testcase.getName()).append(' ');
            }
        });
        ExecuteCampaignJob job = campaigns.enqueueCamapign("demo", "campaign.txt", null);
        job.join();
        assertEquals("one two ", calls.toString());
        campaigns.disconnect();
    }
}
