package com.norlator.tworkbench.ttman.server.api;

import java.io.File;

/**
 * Both a batch of child jobs and an execution job with its own log model.
 */
public interface ExecuteControlJob extends BatchExecuteJob, ExecutionJob
{
  /**
   * @return The module name of the control module.
   */
  public String getModule();
  
  /**
   * @return The evaluation log of this execution job.
   */
  public File getLog();
}
