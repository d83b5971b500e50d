package com.norlator.tworkbench.ttman.server.api;

import java.io.File;
import java.util.List;

/**
 * A single job, not a batch; getTestCaseStatus is null while it runs, so check before use.
 */
public interface ExecuteTestCaseJob extends Job, ExecutionJob
{
  /**
   * @return The testcase module name.
   */
  public String getModule();
  
  /**
   * @return The testcase name.
   */
	public String getTestcase();
	
	/**
	 * @return A list of String encoded parameters
	 */
	public List<Parameter> getParameters();
	
	/**
	 * @return The test case status. The status may be <code>null</code>, if the test case is
	 *         still running.
	 */
	public TestCaseStatus getTestCaseStatus();
	
	/**
	 * @return The evaluation log of this execution job.
	 */
	public File getLog();
}
