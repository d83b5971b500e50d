/*
 * Does nothing for every listener callback, and teRequest returns null. It lacks the campaign
 * callbacks that DefaultHandler has, so it fits only where a plain IExecutionHandler is expected.
 */
package com.norlator.tworkbench.ttman.server.api;

import java.io.IOException;
import java.util.List;

public class EmptyExecutionHandler implements IExecutionHandler {
  @Override
  public void testCaseStarted(Job job, TestCase testcase, List<Parameter> parameters) throws IOException {
  }

  @Override
  public void testCaseFinished(Job job, TestCase testcase, TestCaseStatus status,List<Parameter> parameters)
      throws IOException {
  }

  @Override
  public void controlStarted(Job job, String module) throws IOException {
  }

  @Override
  public void controlFinished(Job job, String module, List<TestCaseStatus> status) throws IOException {
  }

  @Override
  public void serverShutdown() throws IOException {
  }

  @Override
  public ITEResponse teRequest(ITERequest request) throws IOException {
    return null;
  }
}
