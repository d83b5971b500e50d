/*
 * Shared base for jobs: every constructor registers the instance with JobRegistry, and release or
 * finalization releases it. Status changes are made under the object's monitor, so join can wait
 * until the status becomes CANCELLED or FINISHED. Equality and hashing use only the id and the
 * runtime class.
 */
package com.norlator.tworkbench.ttman.server.api.impl.job;

import com.norlator.ttthree.logging.IPersistentLogModel;
import com.norlator.tworkbench.ttman.server.api.Job;
import com.norlator.tworkbench.ttman.server.api.JobKind;
import com.norlator.tworkbench.ttman.server.api.JobRegistry;
import com.norlator.tworkbench.ttman.server.api.JobStatus;

import java.io.File;

public abstract class JobImpl implements Job {

	private String id;
	private String name;
    private String sessionId;
	/**
	 * Volatile so getStatus sees the latest value without locking; writers still lock so each
	 * change can be paired with notifyAll.
	 */
	private volatile JobStatus status = JobStatus.NONE;
	private JobKind kind = null;
	private long startTime;
	private long endTime;
	private File log;
	private Object jobData;
	private Job parentJob;
	private IPersistentLogModel logModel;
	
	
	protected JobImpl(JobKind kind, String name, String id, String sessionId, Job parentJob) {
		this(kind, name, id, sessionId, parentJob,null);
	}
	
	protected JobImpl(JobKind kind, String name, String id, String sessionId, Job parentJob, IPersistentLogModel logModel) {
		this.name = name;
		this.id = id;
		this.kind = kind;
		this.sessionId = sessionId;
		this.parentJob = parentJob;
		this.logModel = logModel; 
		JobRegistry.getInstance().register(this);
	}

	public File getLog() {
		return log;
	}
	
	public IPersistentLogModel getLogModel() {
		return logModel;
	}

	public void setLog(File log) {
		this.log = log;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public JobStatus getStatus() {
		return status;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public long getEndTime() {
		return endTime;
	}

	protected void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	protected void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public void setStatus(JobStatus status) {
		setStatus(status, true);
	}

	public Object getJobData() {
		return jobData;
	}

	public void setJobData(Object jobData) {
		this.jobData = jobData;
	}

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
	public JobKind getKind() {
		return kind;
	}
	
	@Override
	public Job getParentJob() {
		return this.parentJob;
	}
	
	/**
	 * With notify false the status changes without waking anyone; notifyStatusChanged can wake the
	 * waiters later.
	 */
	public void setStatus(JobStatus status, boolean notify) {
		synchronized (this) {
			this.status = status;
			if (notify) {
				notifyAll();
			}
		}
	}
	
	public void notifyStatusChanged() {
		synchronized (this) {
			notifyAll();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Also releases the registry entry when the garbage collector finalizes the job.
		release();
		super.finalize();
	}

	public void release() {
		JobRegistry.getInstance().release(this);
	}

	@Override
	public void join() throws InterruptedException {
		// Checks and clears the interrupt flag first, so an already interrupted thread throws even
		// if the job is done.
		if(Thread.interrupted()) {
			throw new InterruptedException();
		}
		synchronized(this) {
			// Loops because wait can return on any notifyAll or spuriously, and only CANCELLED or
			// FINISHED end the wait.
			while(status != JobStatus.CANCELLED && status != JobStatus.FINISHED) {
				wait();
			}
		}
	}

	@Override
	public void join(long milliseconds) throws InterruptedException {
		if(Thread.interrupted()) {
			throw new InterruptedException();
		}
		synchronized(this) {
			// Waits at most once, and 0 means no timeout. An early notify for any status also ends
			// the wait, so the caller learns the outcome only from getStatus.
			if(status != JobStatus.CANCELLED && status != JobStatus.FINISHED) {
				wait(milliseconds);
			}
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Id-only hash consistent with equals; for example, a null id hashes to 31.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison makes a campaign job and a control job with the same id unequal.
		if (getClass() != obj.getClass())
			return false;
		JobImpl other = (JobImpl) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
	
	

	@Override
	public String toString() {
		return this.kind + " " + this.id;
	}
	
}
