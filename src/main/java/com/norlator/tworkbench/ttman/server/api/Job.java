package com.norlator.tworkbench.ttman.server.api;

/**
 * Start and end times read 0 until the job starts or ends; check for 0 before computing a
 * duration. getParentJob is null for top-level jobs.
 */
public interface Job {

  /**
   * @return the job id
   */
  public String getId();
  
  /**
   * @return The job name.
   */
  public String getName();
  
  /**
   * @return An optional session id, may be 'null'.
   */
  public String getSessionId();
  
  /**
   * @return The job kind as defined by {@link JobKind}
   */
  public JobKind getKind();
  
  /**
   * @return The job status as defined by {@link JobStatus}
   */
  public JobStatus getStatus();
  
  /**
   * @return The job start time, or '0' if the job has not started so far. 
   */
  public long getStartTime();

  /**
   * @return The job end time, or '0' if the job has not ended so far.
   */
  public long getEndTime();
  
  /**
   * Blocks the caller until the job has finished. 
   */
  public void join() throws InterruptedException;

  /**
   * Blocks the caller until the job has finished or the given timeout has elapsed. 
   */
  public void join(long timeout) throws InterruptedException;

  /**
   * @return Returns the parent job, or <code>null</code> if this job has no parent.
   */
  public Job getParentJob();
}
