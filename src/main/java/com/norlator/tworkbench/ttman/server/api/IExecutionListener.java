package com.norlator.tworkbench.ttman.server.api;

import java.io.IOException;
import java.util.List;

/**
 * This interface is used by the execution framework to notify the client about running and
 * finished test cases as well as control modules.
 * 
 * In order to make no assumptions about the message channel, the server does not call into
 * the client directly, but only via this interface.
 */
public interface IExecutionListener {
  /**
   * Called when a test case execution has been started.
   * @param job the job of this test case
   * @param testcase test case object
   * @param parameters test case parameter values
   * @throws IOException
   */
  public void testCaseStarted(Job job, TestCase testcase, List<Parameter> parameters) throws IOException;

  /**
   * Called when a test case execution has ended.
   * @param job the job of this test case
   * @param testcase test case object
   * @param status test case status
   * @param parameters test case parameter values
   * @throws IOException
   */
  public void testCaseFinished(Job job, TestCase testcase, TestCaseStatus status,
      List<Parameter> parameters) throws IOException;

  /**
   * Called when a control module execution has started.
   * @param job  The control module job.
   * @param module  The name of this module.
   * @throws IOException
   */
  public void controlStarted(Job job, String module) throws IOException;

  /**
   * Called when a control module execution has ended.
   * @param job  The control module job.
   * @param module  The name of this module.
   * @param status The list of test cases executed within this control module.
   * @throws IOException
   */
  public void controlFinished(Job job, String module, List<TestCaseStatus> status) throws IOException;

  /**
   * Called when the server is forced to shut down by the admin, or an internal error occurred. After this call,
   * all connections to the server are closed, but the server remains available so that it may be switched between
   * running and stopped mode by the admin. 
   * @throws IOException
   */
  public void serverShutdown() throws IOException;
}
