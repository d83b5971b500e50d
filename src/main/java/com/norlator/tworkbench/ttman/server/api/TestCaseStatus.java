package com.norlator.tworkbench.ttman.server.api;

import java.io.File;

/**
 * A test case status (for TTworkbench as a test execution engine).
 */
public interface TestCaseStatus extends ExecutionJobStatus {

	/**
	 * Get the test case the status belongs to.
	 * 
	 * @return A test case
	 */
	TestCase getTestCase();

	/**
	 * Retrieve the log file of the test session the test case is executed in.
	 * 
	 * @return A file
	 */
	File getLogFile();

	/**
	 * The verdict of the test case.
	 * 
	 * @return A verdict.
	 */
	VerdictKind getVerdictKind();

	/**
	 * Get the reason why the test case finished with the verdict (e.g. an unexpected event).
	 * 
	 * @return a reason why the test case finished with the verdict.
	 */
	String getVerdictReason();

	/**
	 * Get the start time of the test case.
	 * 
	 * @return the start time
	 */
	long getStartTime();

	/**
	 * Get the end time of the test case.
	 * 
	 * @return the end time of the test case
	 */
	long getEndTime();
}
