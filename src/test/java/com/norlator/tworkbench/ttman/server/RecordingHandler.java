/*
 * Turns each execution callback into a one-line string on a blocking queue, so tests can check the
 * order and content of events coming from the client's threads. next() waits up to 20 s for the
 * next line and throws AssertionError on timeout; await skips lines until one starts with a
 * prefix. teRequest records each request and answers it. Messages and state changes get OK,
 * selections get button 1, input gets "typed", and any other kind gets CANCEL. A message request
 * can be held back by messageGate.
 */
package com.norlator.tworkbench.ttman.server;

import com.norlator.tworkbench.ttman.server.api.DefaultHandler;
import com.norlator.tworkbench.ttman.server.api.ExecuteCampaignJob;
import com.norlator.tworkbench.ttman.server.api.ITERequest;
import com.norlator.tworkbench.ttman.server.api.ITEResponse;
import com.norlator.tworkbench.ttman.server.api.Job;
import com.norlator.tworkbench.ttman.server.api.Parameter;
import com.norlator.tworkbench.ttman.server.api.TestCampaign;
import com.norlator.tworkbench.ttman.server.api.TestCase;
import com.norlator.tworkbench.ttman.server.api.TestCaseStatus;
import com.norlator.tworkbench.ttman.server.impl.IntegerTEResponse;
import com.norlator.tworkbench.ttman.server.impl.TEMessageRequest;
import com.norlator.tworkbench.ttman.server.impl.TEResponse;
import com.norlator.tworkbench.ttman.server.impl.TEStateChange;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records every callback as a line and answers TE requests: selections with button 1, input "typed". */
public class RecordingHandler extends DefaultHandler {
    /**
     * A thread-safe queue, because callbacks add to it from client threads while the test thread
     * polls it.
     */
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /** When set, a message request waits for it before answering. */
    public volatile CountDownLatch messageGate;

    public String next() throws InterruptedException {
        // poll returns null on timeout, which is turned into a failure so a missing event cannot
        // hang the test.
        String event = events.poll(20, TimeUnit.SECONDS);
        if (event == null) {
            throw new AssertionError("no callback within 20 s");
        }
        return event;
    }

    /** Skips callbacks until one starting with prefix. */
    public String await(String prefix) throws InterruptedException {
        String event;
        // The empty loop body is intended: the condition both takes the next event and tests it.
        // Each skipped event is dropped, and if no event matches, next's 20 s failure ends the
        // wait.
        while (!(event = next()).startsWith(prefix)) {
        }
        return event;
    }

    @Override
    public void testCaseStarted(Job job, TestCase testcase, List<Parameter> parameters) {
        // Example format: "testCaseStarted Mod.tcPass <job id> 1" for one parameter.
        events.add("testCaseStarted " + testcase + " " + job.getId() + " " + parameters.size());
    }

    @Override
    public void testCaseFinished(Job job, TestCase testcase, TestCaseStatus status, List<Parameter> parameters) {
        // The reason follows a space, so an empty reason leaves a trailing space.
        events.add("testCaseFinished " + testcase + " " + status.getVerdictKind().name() + " " + status.getVerdictReason());
    }

    @Override
    public void controlStarted(Job job, String module) {
        events.add("controlStarted " + module);
    }

    @Override
    public void controlFinished(Job job, String module, List<TestCaseStatus> status) {
        StringBuilder verdicts = new StringBuilder();
        for (TestCaseStatus s : status) {
            // Each status adds " name=verdict", giving for example " tcPass=pass tcFail=fail"
            // after the module name.
            verdicts.append(' ').append(s.getTestCase().getName()).append('=').append(s.getVerdictKind().name());
        }
        events.add("controlFinished " + module + verdicts);
    }

    @Override
    public void campaignStarted(ExecuteCampaignJob job, TestCampaign testCampaign) {
        events.add("campaignStarted " + testCampaign);
    }

    @Override
    public void campaignFinished(ExecuteCampaignJob job, TestCampaign testCampaign) {
        events.add("campaignFinished " + testCampaign);
    }

    @Override
    public ITEResponse teRequest(ITERequest request) {
        switch (request.getKind()) {
        case message:
            events.add("message " + ((TEMessageRequest) request).getMessage());
            // Read once into a local, so the test can replace the field while this thread waits on
            // the old latch.
            CountDownLatch gate = messageGate;
            try {
                if (gate != null) {
                    // Waits at most 20 s; on timeout the request is answered OK anyway.
                    gate.await(20, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of dropping it, then still answers OK.
                Thread.currentThread().interrupt();
            }
            return TEResponse.OK;
        case selection:
            events.add("selection");
            return new IntegerTEResponse(1);
        case input:
            events.add("input");
            return new TEResponse("UTF-8", "typed".getBytes(StandardCharsets.UTF_8));
        case teStateChange:
            events.add("teStateChange " + ((TEStateChange) request).getState());
            return TEResponse.OK;
        // The only kind left in ITERequest.Kind is cancel, which is recorded and answered with
        // CANCEL.
        default:
            events.add("cancel");
            return TEResponse.CANCEL;
        }
    }
}
