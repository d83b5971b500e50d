/*
 * Lets any IExecutionHandler be used where an ICampaignExecutionHandler is required. The test
 * case, control, request and shutdown callbacks go unchanged to the wrapped handler, and teRequest
 * returns that handler's answer. The campaign callbacks reach the handler only if it also
 * implements the campaign interface; otherwise they do nothing.
 */
package com.norlator.tworkbench.ttman.server.api;

import java.io.IOException;
import java.util.List;

public class ProxyHandler implements ICampaignExecutionHandler {
  private final IExecutionHandler handler;
  private final ICampaignExecutionHandler campaignHandler;
  
  public ProxyHandler(IExecutionHandler handler) {
    this.handler = handler;
    // The type check runs once, here. campaignHandler stays null for plain handlers, and both
    // campaign methods test for that before calling.
    if (handler instanceof ICampaignExecutionHandler)
      this.campaignHandler = (ICampaignExecutionHandler)handler;
    else 
      this.campaignHandler = null;
  }
  
  @Override
  public void testCaseStarted(Job job, TestCase testcase, List<Parameter> parameters)
      throws IOException {
    handler.testCaseStarted(job, testcase, parameters);
  }

  @Override
  public void testCaseFinished(Job job, TestCase testcase, TestCaseStatus status,
      List<Parameter> parameters) throws IOException {
    handler.testCaseFinished(job, testcase, status, parameters);
  }

  @Override
  public void controlStarted(Job job, String module) throws IOException {
    handler.controlStarted(job, module);
  }

  @Override
  public void controlFinished(Job job, String module, List<TestCaseStatus> status) throws IOException {
    handler.controlFinished(job, module, status);
  }

  @Override
  public ITEResponse teRequest(ITERequest request) throws IOException {
    return handler.teRequest(request);
  }

  @Override
  public void serverShutdown() throws IOException {
    handler.serverShutdown();
  }

  @Override
  public void campaignStarted(ExecuteCampaignJob job, TestCampaign testCampaign) throws IOException {
    if (campaignHandler != null)
      campaignHandler.campaignStarted(job, testCampaign);
  }

  @Override
  public void campaignFinished(ExecuteCampaignJob job, TestCampaign testCampaign) throws IOException {
    if (campaignHandler != null)
      campaignHandler.campaignFinished(job, testCampaign);
  }
}
