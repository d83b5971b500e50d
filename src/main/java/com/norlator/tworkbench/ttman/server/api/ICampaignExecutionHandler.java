package com.norlator.tworkbench.ttman.server.api;

import java.io.IOException;

/**
 * ProxyHandler forwards campaign events only to handlers that implement this interface.
 */
public interface ICampaignExecutionHandler extends IExecutionHandler
{
  /**
   * Called when a campaign has started.
   * 
   * @param job  The campaign execution job.
   * @param testCampaign  The test campaign which has started.
   */
  public void campaignStarted(ExecuteCampaignJob job, TestCampaign testCampaign) throws IOException;
  
  /**
   * Called when a campaign execution has ended.
   * 
   * @param job  The campaign execution job.
   * @param testCampaign  The test campaign which has ended.
   */
  public void campaignFinished(ExecuteCampaignJob job, TestCampaign testCampaign) throws IOException;
}
