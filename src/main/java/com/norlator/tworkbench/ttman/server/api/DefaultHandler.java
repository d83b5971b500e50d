/*
 * Ignores every campaign and execution callback, so a subclass can override only the callbacks it
 * cares about. teRequest returns null, which the IExecutionHandler contract reads as asynchronous
 * handling, not as an empty answer.
 */
package com.norlator.tworkbench.ttman.server.api;

import java.io.IOException;
import java.util.List;

public class DefaultHandler implements ICampaignExecutionHandler {

  @Override
  public void testCaseStarted(Job job, TestCase testcase, List<Parameter> parameters) throws IOException {
  }

  @Override
  public void testCaseFinished(Job job, TestCase testcase, TestCaseStatus status,
      List<Parameter> parameters) throws IOException {
  }

  @Override
  public void controlStarted(Job job, String module) throws IOException {
  }

  @Override
  public void controlFinished(Job job, String module, List<TestCaseStatus> status) throws IOException {
  }

  /**
   * Callers get null here, never a response object, so they must treat null as "no synchronous
   * reply".
   */
  @Override
  public ITEResponse teRequest(ITERequest request) throws IOException {
    return null;
  }

  @Override
  public void serverShutdown() throws IOException {
  }

  @Override
  public void campaignStarted(ExecuteCampaignJob job, TestCampaign testCampaign) throws IOException {
  }

  @Override
  public void campaignFinished(ExecuteCampaignJob job, TestCampaign testCampaign) throws IOException {
  }

}
