/*
 * A job that groups other jobs and exposes them as its child jobs.
 */
package com.norlator.tworkbench.ttman.server.api;

import java.util.List;

public interface BatchExecuteJob extends Job {

  List<Job> getChildrenJobs();

}
