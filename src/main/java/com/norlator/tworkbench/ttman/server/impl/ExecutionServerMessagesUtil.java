/*
 * Converts server-side status, test case and job objects into builders for ExecutionServerMessages
 * protocol messages. Each method returns a builder that has not been built yet, so callers can add
 * fields before building. Error statuses start from the OK builder and then overwrite its code and
 * message.
 */
package com.norlator.tworkbench.ttman.server.impl;

import com.norlator.tworkbench.ttman.server.api.Job;
import com.norlator.tworkbench.ttman.server.api.Status;
import com.norlator.tworkbench.ttman.server.api.StatusKind;
import com.norlator.tworkbench.ttman.server.api.TestCase;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServerMessages;

import java.text.MessageFormat;

public class ExecutionServerMessagesUtil {
	
	public static ExecutionServerMessages.Status.Builder createStatusOK() {
		ExecutionServerMessages.Status.Builder status = ExecutionServerMessages.Status.newBuilder();
		status.setErrorCode(ExecutionServerMessages.StatusKind.OK);
		status.setErrorMessage("OK");
		return status;
	}
	
	public static ExecutionServerMessages.Status.Builder createStatusError(String errorMessage) {
		return createStatusError(errorMessage, null);
	}
	
	/**
	 * The message becomes "errorMessage: exception message". Without an exception it ends in ": ",
	 * for example "Load failed: ". Both the OK code and the OK text from createStatusOK are
	 * replaced.
	 */
	public static ExecutionServerMessages.Status.Builder createStatusError(String errorMessage, Exception e) {
		return createStatusOK()
				.setErrorMessage(MessageFormat.format("{0}: {1}", errorMessage, e != null ? e.getMessage() : ""))
				.setErrorCode(ExecutionServerMessages.StatusKind.ERROR);
	}
	
	public static ExecutionServerMessages.Status.Builder createStatus(Status status) {
		ExecutionServerMessages.Status.Builder result = ExecutionServerMessages.Status.newBuilder();
		result.setErrorMessage(status.getMessage());
		result.setErrorCode(convert(status.getKind()));
		return result;
	}
	
	public static ExecutionServerMessages.StatusKind convert(StatusKind kind) {
		switch (kind) {
		// CANCELLED is sent as OK, so clients cannot tell a cancelled status from a successful
		// one.
		case CANCELLED: return ExecutionServerMessages.StatusKind.OK;
		case ERROR: return ExecutionServerMessages.StatusKind.ERROR;
		case OK: return ExecutionServerMessages.StatusKind.OK;
		}
		// Reached only for a kind that none of the cases above covers.
		throw new IllegalArgumentException("StatusKind "+kind.name()+" not supported.");
	}
	
	public static ExecutionServerMessages.TestCase.Builder createTestCase(TestCase testcase) {
		ExecutionServerMessages.TestCase.Builder tc = ExecutionServerMessages.TestCase.newBuilder();
		tc.setName(testcase.getName());
		tc.setModule(testcase.getModule());
		return tc;
	}

	public static ExecutionServerMessages.Job.Builder createJob(Job job) {
		ExecutionServerMessages.Job.Builder result = ExecutionServerMessages.Job.newBuilder();
		result.setJobId(job.getId());
		result.setName(job.getName());
		// Matches statuses by constant name, so valueOf throws IllegalArgumentException when the
		// protocol Job.Status has no constant with the same name.
		result.setStatus(ExecutionServerMessages.Job.Status.valueOf(job.getStatus().name()));
		return result;
	}

}
