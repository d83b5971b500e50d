/*
 * Minimal status view that exposes only the job it reports on.
 */
package com.norlator.tworkbench.ttman.server.api;

public interface ExecutionJobStatus
{

  Job getJob();
}
