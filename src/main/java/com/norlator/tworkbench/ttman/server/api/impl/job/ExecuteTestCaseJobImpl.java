/*
 * Job for running one test case under a given parent job. It registers as a TESTCASE job and
 * answers module and test case name queries from the TestCase. It also holds the parameter list
 * and a status object, which is attached after construction through setTestCaseStatus.
 */
package com.norlator.tworkbench.ttman.server.api.impl.job;

import com.norlator.ttthree.logging.IPersistentLogModel;
import com.norlator.tworkbench.ttman.server.api.ExecuteTestCaseJob;
import com.norlator.tworkbench.ttman.server.api.Job;
import com.norlator.tworkbench.ttman.server.api.JobKind;
import com.norlator.tworkbench.ttman.server.api.Parameter;
import com.norlator.tworkbench.ttman.server.api.TestCase;
import com.norlator.tworkbench.ttman.server.api.TestCaseStatus;

import java.text.MessageFormat;
import java.util.List;

public class ExecuteTestCaseJobImpl extends JobImpl implements ExecuteTestCaseJob {

	private TestCase testCase;
	private List<Parameter> parameters;
	/**
	 * Null until setTestCaseStatus is called, so getTestCaseStatus can return null before then.
	 */
	private TestCaseStatus testCaseStatus;

	public ExecuteTestCaseJobImpl(String id, String sessionId, TestCase testCase, List<Parameter> parameters, Job parentJob, IPersistentLogModel rootLogModel) {
		// For test case T in module M, the name is "Execute test case T of module M". A null
		// testCase throws NullPointerException here, before JobImpl registers the job.
		this(id, sessionId, MessageFormat.format("Execute test case {0} of module {1}", testCase.getName(), testCase.getModule()), testCase, parameters, parentJob, rootLogModel);
	}

	public ExecuteTestCaseJobImpl(String id, String sessionId, String name, TestCase testCase, List<Parameter> parameters, Job parentJob, IPersistentLogModel rootLogModel) {
		super(JobKind.TESTCASE, name, id, sessionId, parentJob, rootLogModel);
		this.testCase = testCase;
		this.parameters = parameters;
	}

	@Override
	public String getModule() {
		return testCase.getModule();
	}

	@Override
	public String getTestcase() {
		return testCase.getName();
	}

	@Override
	public List<Parameter> getParameters() {
		return parameters;
	}

	public void setTestCaseStatus(TestCaseStatus testCaseStatus) {
		this.testCaseStatus = testCaseStatus;
	}

	@Override
	public TestCaseStatus getTestCaseStatus() {
		return testCaseStatus;
	}

}
