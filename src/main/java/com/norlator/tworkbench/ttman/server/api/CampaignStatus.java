package com.norlator.tworkbench.ttman.server.api;

import java.util.List;

/**
 * Snapshot split into executed, running and pending; the running test case is null when none runs.
 */
public interface CampaignStatus
{
  /**
   * @return A list of executed test cases. This may include control module executions.
   */
  List<ExecuteTestCaseJob> getExecutedTestCases();
  
  /**
   * @return The currently running test case job, or <code>null</code>, if no test case is
   *         running.
   */
  ExecuteTestCaseJob getRunningTestCase();
  
  /**
   * @return A list of test cases that have not started execution yet.
   */
  List<TestCase> getPendingTestCases();
}
