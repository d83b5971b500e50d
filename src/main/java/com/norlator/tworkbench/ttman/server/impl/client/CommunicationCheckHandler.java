package com.norlator.tworkbench.ttman.server.impl.client;

import com.norlator.tworkbench.ttman.server.api.ExecuteCampaignJob;
import com.norlator.tworkbench.ttman.server.api.ICampaignExecutionHandler;
import com.norlator.tworkbench.ttman.server.api.ITERequest;
import com.norlator.tworkbench.ttman.server.api.ITEResponse;
import com.norlator.tworkbench.ttman.server.api.Job;
import com.norlator.tworkbench.ttman.server.api.Parameter;
import com.norlator.tworkbench.ttman.server.api.TestCampaign;
import com.norlator.tworkbench.ttman.server.api.TestCase;
import com.norlator.tworkbench.ttman.server.api.TestCaseStatus;
import com.norlator.tworkbench.ttman.server.impl.IntegerTEResponse;

import java.io.IOException;
import java.util.List;

/**
 * Implements every execution callback as a no-op and answers each TE request with an
 * IntegerTEResponse of 0. It can therefore stand in wherever a campaign execution handler is
 * needed without reacting to any event.
 */
public class CommunicationCheckHandler implements ICampaignExecutionHandler {

    @Override
    public ITEResponse teRequest(ITERequest request) throws IOException {
        return new IntegerTEResponse(0);
    }

    /**
     * The test case, control, shutdown and campaign notifications from here on are accepted and
     * discarded, and none of them throws despite the declared IOException.
     */
    @Override
    public void testCaseStarted(Job job, TestCase testcase,
            List<Parameter> parameters) throws IOException {
    }

    @Override
    public void testCaseFinished(Job job, TestCase testcase,
            TestCaseStatus status, List<Parameter> parameters)
            throws IOException {
    }

    @Override
    public void controlStarted(Job job, String module) throws IOException {
    }

    @Override
    public void controlFinished(Job job, String module,
            List<TestCaseStatus> status) throws IOException {
    }

    @Override
    public void serverShutdown() throws IOException {
    }

    @Override
    public void campaignStarted(ExecuteCampaignJob job,
            TestCampaign testCampaign) throws IOException {
    }

    @Override
    public void campaignFinished(ExecuteCampaignJob job,
            TestCampaign testCampaign) throws IOException {
    }

}
