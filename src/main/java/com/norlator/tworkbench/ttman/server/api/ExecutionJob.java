package com.norlator.tworkbench.ttman.server.api;

import com.norlator.ttthree.logging.IPersistentLogModel;

/**
 * Shared by all three job kinds that produce a persistent log.
 */
public interface ExecutionJob
{
  /**
   * @return The log model of this job.
   */
  public IPersistentLogModel getLogModel();
}
