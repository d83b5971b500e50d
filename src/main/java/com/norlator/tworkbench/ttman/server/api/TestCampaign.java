package com.norlator.tworkbench.ttman.server.api;

/**
 * A campaign: a test loader file (CLF) within a published project.
 */
public class TestCampaign {
	private final String projectName;
	private final String clfPath;

	public TestCampaign(String projectName, String clfPath) {
		this.projectName = projectName;
		this.clfPath = clfPath;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getClfPath() {
		return clfPath;
	}

	@Override
	public String toString() {
		return projectName + "/" + clfPath;
	}
}
