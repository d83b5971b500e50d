package com.norlator.tworkbench.ttman.server.api;

import java.io.IOException;

/**
 * This is the core execution interface for campaign execution. It allows to set the up the
 * test environment, e.g., by adding/removing test suites,
 * adding/removing/configuring/replacing the test adapter, and setting system under test
 * configurations. Further, test control modules and test cases may be executed.
 */
public interface ICampaignExecution extends IExecutionBase
{
  /**
   * Enqueues a whole test campaign for execution.
   * @param projectName which project to use.
   * @param campaignName which campaign to execute.
   * @param requirements which requirements a potential executor must fulfill
   * @return execution job object
   * @throws IOException if an communication error (invalid server, wrong port...) occurred
   * @throws AuthenticationException if server requires authentication, but the given credentials are wrong
   */
  ExecuteCampaignJob enqueueCamapign(String projectName, String campaignName, ExecutorRequirements requirements) throws IOException,
  AuthenticationException;
}
