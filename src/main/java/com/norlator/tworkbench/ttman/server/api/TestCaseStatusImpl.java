/*
 * Mutable record of one test case run. The constructor binds it to its job and test case. The
 * setters then fill in the log file, verdict, reason and start and end times as execution goes on,
 * and the TestCaseStatus getters report those values.
 */
package com.norlator.tworkbench.ttman.server.api;

import com.norlator.tworkbench.ttman.server.api.impl.job.ExecuteTestCaseJobImpl;

import java.io.File;

public class TestCaseStatusImpl extends BaseExecutionJobStatus implements TestCaseStatus {
	/**
	 * These fields are package-visible and hold null or 0 until their setters run.
	 */
	File logFile;
	VerdictKind verdictKind;
	String verdictReason;
	long startTime;
	long endTime;
	private TestCase testcase;

	public TestCaseStatusImpl(ExecuteTestCaseJobImpl newTestCaseJob,
			TestCase testcase) {
		super(newTestCaseJob);
		this.testcase = testcase;
	}

	public File getLogFile() {
		return logFile;
	}

	public void setLogFile(
			File logfile) {
		this.logFile = logfile;
	}

	public VerdictKind getVerdictKind() {
		return verdictKind;
	}

	public void setVerdictKind(VerdictKind verdict) {
		this.verdictKind = verdict;
	}

	public String getVerdictReason() {
		return verdictReason;
	}

	public void setVerdictReason(String verdictReason) {
		this.verdictReason = verdictReason;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	@Override
	public TestCase getTestCase() {
		return testcase;
	}

}
