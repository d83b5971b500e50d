/*
 * Base for jobs that group child jobs. addJob collects the children in order, and getChildrenJobs
 * exposes them.
 */
package com.norlator.tworkbench.ttman.server.api.impl.job;

import com.norlator.ttthree.logging.IPersistentLogModel;
import com.norlator.tworkbench.ttman.server.api.BatchExecuteJob;
import com.norlator.tworkbench.ttman.server.api.Job;
import com.norlator.tworkbench.ttman.server.api.JobKind;

import java.util.ArrayList;
import java.util.List;

public abstract class BatchExecuteJobImpl extends JobImpl implements BatchExecuteJob {
	
	/**
	 * The ArrayList keeps insertion order, allows duplicates and is unsynchronized.
	 */
	protected List<Job> testcaseJobs = new ArrayList<Job>();
	
	public BatchExecuteJobImpl(JobKind kind, String name, String id,
			String sessionId, Job parentJob,IPersistentLogModel rootLogModel) {
		super(kind, name, id, sessionId, parentJob, rootLogModel);
		
	}
	
	public void addJob(Job job) {
		this.testcaseJobs.add(job);
	}

	@Override
	public List<Job> getChildrenJobs() {
		// Returns the live list, so changes made by the caller alter this job's children.
		return this.testcaseJobs;
	}


}
