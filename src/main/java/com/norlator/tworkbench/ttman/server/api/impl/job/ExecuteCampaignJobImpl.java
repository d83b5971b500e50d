/*
 * Top-level job that runs a test campaign. It registers as a CAMPAIGN job with no parent, keeps
 * the campaign, and collects its child jobs through the base class.
 */
package com.norlator.tworkbench.ttman.server.api.impl.job;

import com.norlator.ttthree.logging.IPersistentLogModel;
import com.norlator.tworkbench.ttman.server.api.ExecuteCampaignJob;
import com.norlator.tworkbench.ttman.server.api.JobKind;
import com.norlator.tworkbench.ttman.server.api.TestCampaign;

public class ExecuteCampaignJobImpl extends BatchExecuteJobImpl implements ExecuteCampaignJob {

	private final TestCampaign campaign;


	public ExecuteCampaignJobImpl(String id, String sessionId, TestCampaign campaign, IPersistentLogModel newRootLogModel) {
		// The default name comes from the campaign's toString, so a null campaign gives "Execute
		// campaign null".
		this(id, sessionId, "Execute campaign " + campaign, campaign, newRootLogModel);
	}

	public ExecuteCampaignJobImpl(String id, String sessionId, String name, TestCampaign campaign, IPersistentLogModel newRootLogModel) {
		super(JobKind.CAMPAIGN, name, id, sessionId, null, newRootLogModel);
		this.campaign = campaign;
	}

	public TestCampaign getCampaign() {
		return campaign;
	}

}
