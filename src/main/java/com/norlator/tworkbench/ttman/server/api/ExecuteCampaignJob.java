package com.norlator.tworkbench.ttman.server.api;

import java.io.File;

/**
 * Both a batch of child jobs and an execution job with its own log model.
 */
public interface ExecuteCampaignJob extends BatchExecuteJob, ExecutionJob
{
  /**
   * @return The test campaign that this job is scheduled for.
   */
  TestCampaign getCampaign();
  
  /**
   * @return The evaluation log of this execution job.
   */
  File getLog();
}
