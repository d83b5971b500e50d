package com.norlator.tworkbench.ttman.server.api;

/**
 * Set by getOrCreate on existing jobs and new placeholders; NONE means no status is available.
 */
public enum JobStatus {
  
  /** no status available */
  NONE,
  
  /**
   * This job is waiting on another job.
   */
  WAITING,
  
  /**
   * This job is currently running
   */
  RUNNING,
  
  /**
   * This job finished execution.
   */
  FINISHED,
  
  /**
   * This job got cancelled.
   */
  CANCELLED
}
