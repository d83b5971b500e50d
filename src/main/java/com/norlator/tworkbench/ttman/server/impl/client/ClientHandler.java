package com.norlator.tworkbench.ttman.server.impl.client;

import com.norlator.tworkbench.ttman.server.api.ExecuteCampaignJob;
import com.norlator.tworkbench.ttman.server.api.ICampaignExecutionHandler;
import com.norlator.tworkbench.ttman.server.api.IExecutionHandler;
import com.norlator.tworkbench.ttman.server.api.ITERequest;
import com.norlator.tworkbench.ttman.server.api.ITEResponse;
import com.norlator.tworkbench.ttman.server.api.Job;
import com.norlator.tworkbench.ttman.server.api.Parameter;
import com.norlator.tworkbench.ttman.server.api.TestCampaign;
import com.norlator.tworkbench.ttman.server.api.TestCase;
import com.norlator.tworkbench.ttman.server.api.TestCaseStatus;

import java.io.IOException;
import java.util.List;

/**
 * Wraps any IExecutionHandler so it can be used where an ICampaignExecutionHandler is required.
 * Test case, control, TE request and shutdown calls pass straight through to the wrapped handler,
 * and so do its exceptions. Campaign start and finish are forwarded only when the wrapped handler
 * also implements the campaign interface; otherwise they are ignored.
 */
class ClientHandler implements ICampaignExecutionHandler {

    private final IExecutionHandler handler;

    private final ICampaignExecutionHandler campaignHandler;

    public ClientHandler(IExecutionHandler handler) {
        this.handler = handler;
        // The type check is done once here, so a handler without campaign support leaves
        // campaignHandler null, and the campaign methods test for that before each call.
        if (handler instanceof ICampaignExecutionHandler) {
            campaignHandler = (ICampaignExecutionHandler) handler;
        } else {
            campaignHandler = null;
        }
    }

    @Override
    public void testCaseStarted(Job job, TestCase testcase,
            List<Parameter> parameters) throws IOException {
        handler.testCaseStarted(job, testcase, parameters);
    }

    @Override
    public void testCaseFinished(Job job, TestCase testcase,
            TestCaseStatus status, List<Parameter> parameters)
            throws IOException {
        handler.testCaseFinished(job, testcase, status, parameters);
    }

    @Override
    public void controlStarted(Job job, String module) throws IOException {
        handler.controlStarted(job, module);
    }

    @Override
    public void controlFinished(Job job, String module,
            List<TestCaseStatus> status) throws IOException {
        handler.controlFinished(job, module, status);
    }

    @Override
    public void campaignStarted(ExecuteCampaignJob job,
            TestCampaign testCampaign) throws IOException {
        // Without campaign support the event is dropped silently instead of raising an error, so
        // callers can always send campaign events.
        if (campaignHandler != null) {
            campaignHandler.campaignStarted(job, testCampaign);
        }
    }

    @Override
    public void campaignFinished(ExecuteCampaignJob job,
            TestCampaign testCampaign) throws IOException {
        if (campaignHandler != null) {
            campaignHandler.campaignFinished(job, testCampaign);
        }
    }

    @Override
    public ITEResponse teRequest(ITERequest request) throws IOException {
        return handler.teRequest(request);
    }

    @Override
    public void serverShutdown() throws IOException {
        handler.serverShutdown();
    }

}
