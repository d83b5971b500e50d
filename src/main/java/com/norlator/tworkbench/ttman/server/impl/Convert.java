/*
 * Static converters between the Java API model and the protobuf ExecutionServerMessages types,
 * plus factories for protobuf status builders. Most toProto methods return builders so callers can
 * add fields before building, while the campaign conversion returns a built message. Error
 * statuses start from the OK builder, then code and message are overridden.
 */
package com.norlator.tworkbench.ttman.server.impl;

import com.norlator.tworkbench.ttman.server.api.Job;
import com.norlator.tworkbench.ttman.server.api.Status;
import com.norlator.tworkbench.ttman.server.api.StatusKind;
import com.norlator.tworkbench.ttman.server.api.TestCampaign;
import com.norlator.tworkbench.ttman.server.api.TestCase;
import com.norlator.tworkbench.ttman.server.api.TestCaseStatus;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServerMessages;

public class Convert {

    /**
     * Convert a java representation of a testcase status to the protobuf state.
     * 
     * @return protobuf result
     */
    public static ExecutionServerMessages.TestCaseStatus.Builder toProto(final Job origTCJob,
            final TestCaseStatus origTCStatus) {
        // Optional status fields each sit in their own try block, so one failing getter, such as a
        // null log file, sets that field's default without losing the rest; test case module and
        // name are not guarded and their failures propagate.
        final ExecutionServerMessages.TestCaseStatus.Builder tcStatus = ExecutionServerMessages.TestCaseStatus
                .newBuilder();

        // set attributes

        // jobId
        tcStatus.setJobId(origTCJob.getId());

        // TC
        final ExecutionServerMessages.TestCase.Builder tc = ExecutionServerMessages.TestCase.newBuilder();
        tc.setModule(origTCStatus.getTestCase().getModule());
        tc.setName(origTCStatus.getTestCase().getName());
        tcStatus.setTestcase(tc);

        try {
            tcStatus.setLogFile(origTCStatus.getLogFile().getAbsolutePath());
        } catch (final Exception e) {
            tcStatus.setLogFile("");
        }

        // set time stamps
        try {
            tcStatus.setStartTime(origTCStatus.getStartTime());
        } catch (final Exception e) {
            tcStatus.setStartTime(0);
        }

        try {
            tcStatus.setEndTime(origTCStatus.getEndTime());
        } catch (final Exception e) {
            tcStatus.setEndTime(0);
        }

        // final verdict
        try {
            // The verdict is matched by number; an unknown number gives null from valueOf, the
            // protobuf setter rejects null, and the catch sets NONE.
            tcStatus.setVerdict(ExecutionServerMessages.TestCaseStatus.VerdictKind.valueOf(origTCStatus
                    .getVerdictKind().getInt()));
        } catch (final Exception e) {
            tcStatus.setVerdict(ExecutionServerMessages.TestCaseStatus.VerdictKind.NONE);
        }
        try {
            tcStatus.setVerdictReason(origTCStatus.getVerdictReason());
        } catch (final Exception e) {
            tcStatus.setVerdictReason("");
        }

        // result
        return tcStatus;
    }

    public static ExecutionServerMessages.TestCampaign toProto(final TestCampaign testCampaign) {

        // Only project name and CLF path are transferred.
        ExecutionServerMessages.TestCampaign.Builder result = ExecutionServerMessages.TestCampaign.newBuilder();
        result.setProjectName(testCampaign.getProjectName());
        result.setClfPath(testCampaign.getClfPath());

        return result.build();
    }

    public static Status toJava(ExecutionServerMessages.Status status) {
        StatusKind kind = null;
        // An error code not listed here leaves kind null in the returned status.
        switch (status.getErrorCode()) {
            case OK:
                kind = StatusKind.OK;
                break;
            case ERROR:
                kind = StatusKind.ERROR;
                break;
            case CANCELLED:
                kind = StatusKind.CANCELLED;
                break;
        }
        return new StatusImpl(kind, status.getErrorMessage());
    }

    /**
     * The message text is set to "OK" alongside the OK code; createStatusError reuses this builder
     * and overwrites both.
     */
    public static ExecutionServerMessages.Status.Builder createStatusOK() {
        ExecutionServerMessages.Status.Builder status = ExecutionServerMessages.Status.newBuilder();
        status.setErrorCode(ExecutionServerMessages.StatusKind.OK);
        status.setErrorMessage("OK");
        return status;
    }

    public static ExecutionServerMessages.Status.Builder createStatusError(String errorMessage) {
        return createStatusError(errorMessage, null);
    }

    public static ExecutionServerMessages.Status.Builder createStatusError(String errorMessage, Exception e) {
        if (e != null) {
            // For message "Load failed" and new IOException("x") the result is "Load failed:
            // java.io.IOException: x".
            errorMessage += ": " + e.toString();
        }
        return createStatusOK().setErrorMessage(errorMessage).setErrorCode(
                ExecutionServerMessages.StatusKind.ERROR);
    }

    public static ExecutionServerMessages.Status.Builder createStatus(Status status) {
        ExecutionServerMessages.Status.Builder result = ExecutionServerMessages.Status.newBuilder();

        // The message is copied unchanged; the kind goes through convert, which rejects kinds it
        // does not know.
        result.setErrorMessage(status.getMessage());
        result.setErrorCode(convert(status.getKind()));

        return result;
    }

    public static ExecutionServerMessages.StatusKind convert(StatusKind kind) {
        // A null kind fails at the switch with a NullPointerException before reaching the default
        // branch.
        switch (kind) {
            case OK:
                return ExecutionServerMessages.StatusKind.OK;
            case ERROR:
                return ExecutionServerMessages.StatusKind.ERROR;
            case CANCELLED:
                return ExecutionServerMessages.StatusKind.CANCELLED;
            default:
                throw new IllegalArgumentException("StatusKind " + kind.name() + " not supported.");
        }
    }

    public static ExecutionServerMessages.TestCase.Builder toProto(final TestCase testcase) {
        final ExecutionServerMessages.TestCase.Builder tc = ExecutionServerMessages.TestCase.newBuilder();
        tc.setName(testcase.getName());
        tc.setModule(testcase.getModule());
        return tc;
    }

    public static ExecutionServerMessages.Job.Builder toProto(final Job job) {
        ExecutionServerMessages.Job.Builder result = ExecutionServerMessages.Job.newBuilder();
        result.setSessionId(job.getSessionId());
        result.setJobId(job.getId());
        result.setName(job.getName());
        // Status and kind are mapped by enum constant name, so both enums must use identical
        // names; otherwise valueOf throws IllegalArgumentException.
        result.setStatus(ExecutionServerMessages.Job.Status.valueOf(job.getStatus().name()));
        result.setKind(ExecutionServerMessages.Job.Kind.valueOf(job.getKind().name()));
        // The parent job id is left unset for a job without a parent.
        if (job.getParentJob() != null) {
            result.setParentJobId(job.getParentJob().getId());
        }
        return result;
    }
}
