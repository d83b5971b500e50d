/*
 * Keeps one process-wide map from job id to job object, which the synchronized getInstance creates
 * lazily. register adds jobs under a fair lock and wakes waiting readers through the jobAdded
 * condition, so getJob can block until a job with a given id appears or a timeout passes.
 * getOrCreate looks a job up, waiting the same way, and if none turns up it builds a kind-specific
 * placeholder filled with "unknown" values. release removes jobs by id.
 */
package com.norlator.tworkbench.ttman.server.api;

import com.norlator.tworkbench.ttman.server.api.impl.job.ExecuteCampaignJobImpl;
import com.norlator.tworkbench.ttman.server.api.impl.job.ExecuteControlJobImpl;
import com.norlator.tworkbench.ttman.server.api.impl.job.ExecuteTestCaseJobImpl;
import com.norlator.tworkbench.ttman.server.api.impl.job.JobImpl;

import java.util.Collections;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A global job registry.
 */
public class JobRegistry {
  /**
   * Default wait in milliseconds, used by getJob(String) and so also by getOrCreate.
   */
  private static final int JOB_REGISTER_TIMEOUT = 1000;
  private static JobRegistry registryInstance;

  private Lock lock;
  private Condition jobAdded;
  private Hashtable<String, JobImpl> registry;
  
  public synchronized static JobRegistry getInstance() {
    if (registryInstance == null)
      registryInstance = new JobRegistry();
    return registryInstance;
  }
  
  private JobRegistry() {
    this.lock = new ReentrantLock(true);
    this.jobAdded = lock.newCondition();
    this.registry = new Hashtable<String, JobImpl>();
  }
  
  /**
   * Removes a list of jobs from the registry.
   * @param jobs
   */
  public void release(Job... jobs) {
    lock.lock();
    try {
      // A null array does nothing, and the finally block still releases the lock taken just
      // before.
      if (jobs == null)
        return;
      for (Job job: jobs) {
        registry.remove(job.getId());
      }
    } finally {
      lock.unlock();
    }
  }
  
  /**
   * Reads the Hashtable directly without the lock and returns null at once if the id is absent.
   */
  public JobImpl getJobNonBlocking(String jobId) {
    return registry.get(jobId);
  }
  
  public JobImpl getJob(String jobId) {
    return getJob(jobId, JOB_REGISTER_TIMEOUT);
  }
  
  /**
   * Checks the map first without the lock, then waits on jobAdded and checks again after every
   * signal. Each wakeup starts the full timeout over, so while other jobs keep being added the
   * total wait can exceed it. Returns null on timeout, and also on interrupt after restoring the
   * thread's interrupt flag.
   */
  public JobImpl getJob(String jobId, long timeout) {
    JobImpl job = registry.get(jobId);
    if (job == null) {
      lock.lock();
      try {
        while ((job = registry.get(jobId)) == null) {
          if (!this.jobAdded.await(timeout, TimeUnit.MILLISECONDS))
            return null;
        }
        return job;
      } catch(InterruptedException e) {
        Thread.currentThread().interrupt();
      } finally {
        lock.unlock();
      }
    }
    return job;
  }
  
  public void register(JobImpl job) {
    lock.lock();
    try {
      // A job with a null id is neither stored nor signalled, so anyone waiting for it keeps
      // waiting.
      if (job.getId() != null) {
        registry.put(job.getId(), job);
        jobAdded.signalAll();
      }
    } finally {
      lock.unlock();
    }
  }
  
  public JobImpl getOrCreate(JobKind kind, String jobId, String name,
      String sessionId, JobStatus status, Job parentJob) {
    JobImpl job;
    lock.lock();
    try {
      // The lock is reentrant, so this nested getJob can take it again. Its await releases the
      // lock, so register can still add the job during the wait of up to JOB_REGISTER_TIMEOUT.
      job = getJob(jobId);
      if (job == null) {
        switch (kind) {
          case CAMPAIGN:
            job = new ExecuteCampaignJobImpl(jobId, sessionId, name, new TestCampaign("unknown", "unknown"), null);
            break;
          case TESTCASE:
            job = new ExecuteTestCaseJobImpl(jobId, sessionId, name, new TestCase("unknown", "unknown"), Collections.<Parameter>emptyList(), parentJob, null);  
            break;
          case CONTROL:
            job = new ExecuteControlJobImpl(jobId, sessionId, name, "unknown", null);  
            break;
          default: throw new IllegalArgumentException("Unknown job kind " + kind);
        }
      }
      // The status argument is applied to an existing job and to a new placeholder alike.
      job.setStatus(status, false);
    } finally {
      lock.unlock();
    }
    return job;
  }
}
