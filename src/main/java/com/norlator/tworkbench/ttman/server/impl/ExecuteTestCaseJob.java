/*
 * Describes a job that runs one test case of a module with a list of parameters, and holds the
 * test case status once a caller sets it. The constructor builds the job name from the test case
 * and module, and passes it to Job together with the id.
 */
package com.norlator.tworkbench.ttman.server.impl;

import com.norlator.tworkbench.ttman.server.api.Job;
import com.norlator.tworkbench.ttman.server.api.Parameter;
import com.norlator.tworkbench.ttman.server.api.TestCaseStatus;

import java.text.MessageFormat;
import java.util.List;

/**
 * A test case execution job.
 * 
 */
public class ExecuteTestCaseJob extends Job {

	private String module;
	private String testcase;
	private List<Parameter> parameters;
	
	/**
	 * Stays null until setTestCaseStatus is called, because nothing in this class assigns it.
	 */
	private TestCaseStatus testCaseStatus;
		
	public ExecuteTestCaseJob(String id, String module, String testcase, List<Parameter> parameters) {
		super(MessageFormat.format("Execute test case {0} of module {1}", testcase, module),
				id);
		this.module = module;
		this.testcase = testcase;
		this.parameters = parameters;
	}
	

	public String getModule() {
		return module;
	}

	public String getTestcase() {
		return testcase;
	}

	public List<Parameter> getParameters() {
		return parameters;
	}

	public void setTestCaseStatus(TestCaseStatus testCaseStatus) {
		this.testCaseStatus = testCaseStatus;
	}



	public TestCaseStatus getTestCaseStatus() {
		return testCaseStatus;
	}

	

}
