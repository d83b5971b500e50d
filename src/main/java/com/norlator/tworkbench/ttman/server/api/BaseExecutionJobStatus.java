/*
 * Simplest ExecutionJobStatus: it keeps the job passed to the constructor and returns that same
 * job.
 */
package com.norlator.tworkbench.ttman.server.api;

public class BaseExecutionJobStatus implements ExecutionJobStatus {
  private final Job job;

  public BaseExecutionJobStatus(Job job)
  {
    this.job = job;
  }
  
  @Override
  public Job getJob()
  {
    return job;
  }
}
