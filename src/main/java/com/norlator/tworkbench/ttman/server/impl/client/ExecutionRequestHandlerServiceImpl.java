/*
 * Receives protobuf RPC calls from an execution server client, checks each call's session ID
 * against ClientContext, and forwards the call to an ICampaignExecutionHandler. Each blocking
 * method catches any exception and turns it into an error Status or TEResponse instead of
 * throwing, and each RpcCallback overload runs its blocking twin and hands the result to done. Job
 * lifecycle calls fetch jobs from the JobRegistry singleton, set their JobStatus and release them.
 * campaignStarted stores the parent job in ClientContext, testCaseStarted reads it to decide
 * whether to create a batch child job, and controlFinished may clear it. Log files arrive in
 * packets through saveLogPacket, are written per file name via fileMap, and the outcome is
 * reported to ClientContext.
 */
package com.norlator.tworkbench.ttman.server.impl.client;

import com.google.protobuf.ByteString;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;
import com.google.protobuf.ServiceException;
import com.norlator.ttthree.logging.IPersistentLogModel;
import com.norlator.tworkbench.ttman.server.api.ICampaignExecutionHandler;
import com.norlator.tworkbench.ttman.server.api.ITEResponse;
import com.norlator.tworkbench.ttman.server.api.Job;
import com.norlator.tworkbench.ttman.server.api.JobRegistry;
import com.norlator.tworkbench.ttman.server.api.JobStatus;
import com.norlator.tworkbench.ttman.server.api.LogPacket;
import com.norlator.tworkbench.ttman.server.api.Parameter;
import com.norlator.tworkbench.ttman.server.api.TestCampaign;
import com.norlator.tworkbench.ttman.server.api.TestCase;
import com.norlator.tworkbench.ttman.server.api.TestCaseStatus;
import com.norlator.tworkbench.ttman.server.api.TestCaseStatusImpl;
import com.norlator.tworkbench.ttman.server.api.VerdictKind;
import com.norlator.tworkbench.ttman.server.api.impl.job.BatchExecuteJobImpl;
import com.norlator.tworkbench.ttman.server.api.impl.job.ExecuteCampaignJobImpl;
import com.norlator.tworkbench.ttman.server.api.impl.job.ExecuteControlJobImpl;
import com.norlator.tworkbench.ttman.server.api.impl.job.ExecuteTestCaseJobImpl;
import com.norlator.tworkbench.ttman.server.api.impl.job.JobImpl;
import com.norlator.tworkbench.ttman.server.api.logging.impl.RemoteLogBuilder;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionRequestHandler.CampaignFinishedRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionRequestHandler.CampaignStartedRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionRequestHandler.ControlFinishedRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionRequestHandler.ControlStartedRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionRequestHandler.ExecutionRequestHandlerService;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionRequestHandler.ExecutionRequestHandlerService.BlockingInterface;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionRequestHandler.SaveLogPacketRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionRequestHandler.ServerShutdownRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionRequestHandler.TECancelRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionRequestHandler.TEInputRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionRequestHandler.TEMessageRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionRequestHandler.TEResponse;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionRequestHandler.TESelectionRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionRequestHandler.TEStateChangeRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionRequestHandler.TestCaseFinishedRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionRequestHandler.TestCaseStartedRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServerMessages;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServerMessages.Status;
import com.norlator.tworkbench.ttman.server.impl.Convert;
import com.norlator.tworkbench.ttman.server.impl.TEStateChange.TEState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ExecutionRequestHandlerServiceImpl extends ExecutionRequestHandlerService
				implements BlockingInterface {
	
	/**
	 * Receives every forwarded event: the TE requests, job start and finish notifications, and the
	 * server shutdown.
	 */
	private final ICampaignExecutionHandler handler;
	/**
	 * Shared per-client state: the expected session ID, the current parent job, the test case log
	 * builder, the connected flag, the temp directory and the log save results.
	 */
	private final ClientContext clientContext;
	
	
	public ExecutionRequestHandlerServiceImpl(ClientContext clientContext, ICampaignExecutionHandler handler) {
		this.clientContext = clientContext;
		this.handler = handler;
	}

	/**
	 * Forwards the SUT action IDs to cancel and converts the handler's status. A session mismatch
	 * or a handler failure also comes back as an error Status rather than a thrown
	 * ServiceException.
	 */
	@Override
	public Status teCancelRequest(RpcController controller,
					TECancelRequest request) throws ServiceException {
		Status.Builder response;
		try {
			String sessionID = request.getSessionId();
			validateSession(sessionID);
			List<Integer> idList = request.getSutActionIdsList();
			ITEResponse teResponse = handler.teRequest(new com.norlator.tworkbench.ttman.server.impl.TECancelRequest(sessionID, idList));
			response = Convert.createStatus(teResponse.getStatus());
		} catch (Exception e) {
			response = Convert.createStatusError("Error calling teCancelRequest", e);
		}
		
		return response.build();
	}

	@Override
	public TEResponse teInputRequest(RpcController controller,
					TEInputRequest request) throws ServiceException {
		TEResponse.Builder response = TEResponse.newBuilder();
		try {
			String sessionId = request.getSessionId();
			validateSession(sessionId);
			String signature = request.getSignature();
			String message = request.getMessage();
			String encoding = request.getEncoding();
			// The value is optional, and null is passed to the handler when the request has none.
			byte[] encodedValue = (request.hasValue() ? request.getValue().toByteArray() : null);
			// -1 is passed when no duration was sent, so the handler gets a negative value rather
			// than the proto default of 0.
			float duration = (request.hasDuration() ? request.getDuration() : -1f);
			ITEResponse teResponse = handler.teRequest(
							new com.norlator.tworkbench.ttman.server.impl.TEInputRequest(
											sessionId, signature, message,
											encoding, encodedValue, duration));
			// The result is optional. The encoding is only set together with it, so a response
			// without a result leaves both fields unset. copyFrom places the bytes in a new
			// ByteString.
			if (teResponse.getEncodedResult()!=null) {
				response.setEncodedResponse(ByteString.copyFrom(teResponse.getEncodedResult()));
				response.setEncoding(teResponse.getEncoding());
			}
			response.setStatus(Convert.createStatus(teResponse.getStatus()));
		} catch (Exception e) {
			response.setStatus(Convert.createStatusError("Error calling teInputRequest", e));
		}
		return response.build();
	}

	@Override
	public Status teMessageRequest(RpcController controller,
					TEMessageRequest request) throws ServiceException {
		Status.Builder response;
		try {
			String sessionID = request.getSessionId();
			validateSession(sessionID);
			String message = request.getMessage();
			int sutActionID = request.getSutActionId();
			ITEResponse teResponse = handler.teRequest(new com.norlator.tworkbench.ttman.server.impl.TEMessageRequest(sessionID, sutActionID, message));
			response = Convert.createStatus(teResponse.getStatus());
		} catch (Exception e) {
			response = Convert.createStatusError("Error calling teMessageRequest", e);
		}
		return response.build();
	}

	@Override
	public TEResponse teSelectionRequest(RpcController controller,
					TESelectionRequest request) throws ServiceException {
		TEResponse.Builder response = TEResponse.newBuilder();
		try {
			String sessionID = request.getSessionId();
			validateSession(sessionID);
			String title = request.getTitle();
			String description = request.getDescription();
			// A zero-length template array makes toArray return a new String array sized to the
			// label list.
			String[] buttonLabels = request.getButtonLabelsList().toArray(new String[0]);
			int defaultButtonIndex = request.getDefaultButtonIndex();
			// Same -1 convention for a missing duration as in teInputRequest.
			float duration = (request.hasDuration() ? request.getDuration() : -1f);
			ITEResponse teResponse = handler.teRequest(
							new com.norlator.tworkbench.ttman.server.impl.TESelectionRequest(
											sessionID, title, description,
											buttonLabels, defaultButtonIndex, duration));
			if (teResponse.getEncodedResult()!=null) {
				response.setEncodedResponse(ByteString.copyFrom(teResponse.getEncodedResult()));
				response.setEncoding(teResponse.getEncoding());
			}
			response.setStatus(Convert.createStatus(teResponse.getStatus()));
		} catch (Exception e) {
			response.setStatus(Convert.createStatusError("Error calling teSelectionRequest", e));
		}
		return response.build();
	}

	@Override
	public Status teStateChange(RpcController controller,
					TEStateChangeRequest request) throws ServiceException {
		Status.Builder response;
		try {
			String sessionID = request.getSessionId();
			int rmiPort = request.getRmiPort();
			// rmiPort is read before validation, but it is only used after validateSession has
			// passed.
			validateSession(sessionID);
			TEStateChangeRequest.State protoState = request.getState();
			String rmiId = request.getRmiId();
			int debugPort = request.getDebugPort();
			ITEResponse teResponse = handler.teRequest(
							new com.norlator.tworkbench.ttman.server.impl.TEStateChange(
										sessionID, rmiPort, rmiId, debugPort,
										TEState.values()[protoState.getNumber()]));
			response = Convert.createStatus(teResponse.getStatus());
		} catch (Exception e) {
			response = Convert.createStatusError("Error calling teStateChange", e);
		}
		return response.build();
	}
	
	/**
	 * Runs the blocking variant on the caller's thread and passes the resulting status to done.
	 * Each callback overload below follows this pattern.
	 */
	@Override
	public void teStateChange(RpcController controller,
			TEStateChangeRequest request,
			RpcCallback<Status> done) {
		Status status;
		try {
			status = teStateChange(controller, request);
		} catch (ServiceException e) {
			status = Convert.createStatusError("Error calling teStateChange", e).build();
		}
		done.run(status);
	}

	/**
	 * Notifies the handler of the shutdown after session validation.
	 */
	@Override
	public Status serverShutdown(RpcController controller,
					ServerShutdownRequest request) throws ServiceException {
		Status.Builder response;
		try {
			validateSession(request.getSessionId());
			handler.serverShutdown();
			response = Convert.createStatusOK();
		} catch (Exception e) {
			response = Convert.createStatusError("Error calling serverShutdown", e);
		}
		// Outside the try, so the client is marked disconnected even when validation or the
		// handler's shutdown fails.
		clientContext.setConnected(false);
		return response.build();
	}

	
	/**
	 * if parent is a batch we create a new test case job and add it to the batch,
	 * otherwise the test case job registered under the given id is used
	 */
	@Override
	public Status testCaseStarted(RpcController controller,
					TestCaseStartedRequest startingTestCase) throws ServiceException {
		Status.Builder response;
		try {
			// The context's session ID goes to the new job. After validateSession it equals the
			// request's ID.
			String sessionID= clientContext.getSessionID();
			validateSession(startingTestCase.getSessionId());
			String testcaseModule= startingTestCase.getTestcase().getModule();
			String testcaseName= startingTestCase.getTestcase().getName();
			TestCase testcase = new TestCase(testcaseModule, testcaseName);
			// Parameters are copied from the proto messages into API Parameter objects, and the
			// same list goes to the new job and to the handler.
			List<Parameter> parameters = new LinkedList<Parameter>();
			for (ExecutionServerMessages.Parameter p: startingTestCase.getParametersList()) {
				parameters.add(new Parameter(p.getName(), p.getEncoding(), p.getEncodedValue().toByteArray()));
			}
			String jobID= startingTestCase.getJobId();
			ExecuteTestCaseJobImpl job=null;
			Job parentJob = clientContext.getParentJob();
			
			if (parentJob instanceof BatchExecuteJobImpl) { 
				// the job has not yet been registered with the job registry 
				job = (ExecuteTestCaseJobImpl)JobRegistry.getInstance().getJobNonBlocking(jobID);
				assert(job==null) : "jub must not exist!";
				// Each test case in a batch gets its own persistent log model from the context's
				// factory.
				IPersistentLogModel logModel = clientContext.getLogModelFactory().createPersistentLogModel();
				job = new ExecuteTestCaseJobImpl(jobID, sessionID,
								new TestCase(testcaseModule, testcaseName),
								parameters, parentJob, logModel);
				BatchExecuteJobImpl batchJob=(BatchExecuteJobImpl)parentJob;
				// Attaches the new job to the batch, so later lookups find it among the batch's
				// jobs.
				batchJob.addJob(job);
			}
			else {
				// Outside a batch the job must already be registered. A null result is reported
				// below as "Job not found".
				job = (ExecuteTestCaseJobImpl)JobRegistry.getInstance().getJob(jobID, Long.MAX_VALUE);				
			}
			if (job!=null) {
				// With a live log service ID, the context connects a remote log model on that
				// port. Otherwise the builder is cleared, so testCaseFinished does not wait on a
				// builder left over from an earlier test case.
				if (startingTestCase.hasLiveLogServiceId()) {
					int liveLogPort = startingTestCase.getLiveLogServiceId();
					clientContext.connectToRemoteLogModel(job, liveLogPort);
				} else {
					clientContext.setTestCaseLogBuilder(null);
				}
				
				// Marked RUNNING before the handler is told, so the handler sees the job already
				// running.
				job.setStatus(JobStatus.RUNNING);
				handler.testCaseStarted(job, testcase, parameters);
				response = Convert.createStatusOK();
			}
			else {
				response = Convert.createStatusError("Job not found for id "+jobID);
			}
		} catch (Exception e) {
			response = Convert.createStatusError("Error calling testCaseStarted", e);
		}
		return response.build();
	}

	@Override
	public Status testCaseFinished(RpcController controller,
					TestCaseFinishedRequest request) throws ServiceException {
		// Declared outside the try so the finally block can release whatever job was fetched, even
		// when a later step throws.
		JobImpl job=null;
		Status.Builder response;
		try {
			validateSession(request.getSessionId());
			TestCase testcase = new TestCase(request.getTestcase().getModule(), request.getTestcase().getName());
			List<Parameter> parameters = new LinkedList<Parameter>();
			for (ExecutionServerMessages.Parameter p: request.getParametersList()) {
				parameters.add(new Parameter(p.getName(), p.getEncoding(), p.getEncodedValue().toByteArray()));
			}
			String jobID= request.getJobId();
			job = JobRegistry.getInstance().getJob(jobID);
			assert(job instanceof ExecuteTestCaseJobImpl) : "job must be an ExecuteTestCaseJob";
			RemoteLogBuilder testCaseLogBuilder = clientContext.getTestCaseLogBuilder();
			// When a live log builder exists, waits for its full log before the status is built
			// and the job is marked finished.
			if (testCaseLogBuilder != null) testCaseLogBuilder.waitForFullLog();
			TestCaseStatusImpl status = new TestCaseStatusImpl((ExecuteTestCaseJobImpl)job, testcase);
			ExecutionServerMessages.TestCaseStatus tcStatus = request.getStatus();
			status.setEndTime(tcStatus.getEndTime());
			status.setStartTime(tcStatus.getStartTime());
			status.setLogFile(new File(tcStatus.getLogFile()));
			// Lowercases the proto verdict name and strips underscores, e.g. NONE becomes "none"
			// and A_B would become "ab". An unknown name makes valueOf throw, and the whole call
			// fails with an error status. convertVerdict instead falls back to none.
			status.setVerdictKind(VerdictKind.valueOf(tcStatus.getVerdict().name().toLowerCase().replaceAll("_", "")));
			status.setVerdictReason(tcStatus.getVerdictReason());
			((ExecuteTestCaseJobImpl)job).setTestCaseStatus(status);
			// Set after the test case status is attached to the job, so anyone reacting to
			// FINISHED can read the status.
			job.setStatus(JobStatus.FINISHED);
			handler.testCaseFinished(job, testcase, status, parameters);
			response = Convert.createStatusOK();
		} catch (Exception e) {
			response = Convert.createStatusError("Error calling testCaseFinished", e);
		} finally {
			if (job!=null) {
				// Releases the registry entry in every case where getJob returned a job, whether
				// or not the rest succeeded.
				JobRegistry.getInstance().release(job);
			}
		}
		
		return response.build();
	}

	@Override
	public Status controlStarted(RpcController controller,
					ControlStartedRequest request) throws ServiceException {
		Status.Builder response;
		try {
			validateSession(request.getSessionId());
			String jobID= request.getJobId();
			// The job must already be registered. A null result is answered with an error status
			// naming the job ID.
			JobImpl job = JobRegistry.getInstance().getJob(jobID, Long.MAX_VALUE);
			if (job!=null) {
				job.setStatus(JobStatus.RUNNING);
				handler.controlStarted(job, request.getModule());
				response = Convert.createStatusOK();
			}
			else {
				response = Convert.createStatusError("Job not found: "+jobID);
			}
		} catch (Exception e) {
			response = Convert.createStatusError("Error calling controlStarted", e);
		}
		return response.build();
	}
	
	@Override
	public Status controlFinished(RpcController controller,
					ControlFinishedRequest request) throws ServiceException {
		ExecuteControlJobImpl controlJob=null;
		Status.Builder response;
		try {
			validateSession(request.getSessionId());
			String jobID= request.getJobId();
			// The job is cast to a control job. A job of another type throws ClassCastException
			// and yields an error status.
			controlJob = (ExecuteControlJobImpl)JobRegistry.getInstance().getJob(jobID);
			List<TestCaseStatus> status = new LinkedList<>();
			List<ExecutionServerMessages.TestCaseStatus> statusList = request.getStatusList();
			for (ExecutionServerMessages.TestCaseStatus protoTCStatus: statusList) {
				// Each reported status is matched to a child of the control job by its job ID.
				Job job = findJob(controlJob, protoTCStatus.getJobId());
				assert(job instanceof ExecuteTestCaseJobImpl) : "job must be an ExecuteTestCaseJob";
				// With assertions disabled, statuses whose job ID matches no child are skipped
				// rather than failing the call.
				if (job==null) continue;
				TestCase testcase = new TestCase(protoTCStatus.getTestcase().getModule(),
								protoTCStatus.getTestcase().getName());
				TestCaseStatusImpl tcStatus = new TestCaseStatusImpl((ExecuteTestCaseJobImpl)job, testcase);
				tcStatus.setEndTime(protoTCStatus.getEndTime());
				tcStatus.setStartTime(protoTCStatus.getStartTime());
				tcStatus.setLogFile(new File(protoTCStatus.getLogFile()));
				tcStatus.setVerdictKind(convertVerdict(protoTCStatus));
				tcStatus.setVerdictReason(protoTCStatus.getVerdictReason());
				status.add(tcStatus);
			}
			// The control job is finished only after all child statuses have been converted.
			controlJob.setStatus(JobStatus.FINISHED);
			Job currentParentJob = clientContext.getParentJob();
			// Clears the context's parent job only when that parent is a control job. A campaign
			// parent set by campaignStarted is kept for the campaign's further tests.
			if (currentParentJob instanceof ExecuteControlJobImpl) {
				assert(controlJob.equals(currentParentJob)) : "another control is the current job!";
				clientContext.setParentJob(null);
			}
			handler.controlFinished(controlJob, request.getModule(), status);
			response = Convert.createStatusOK();
		} catch (Exception e) {
			response = Convert.createStatusError("Error calling controlFinished", e);
		} finally {
			if (controlJob!=null) {
				// Releases the control job whenever it was fetched, even when converting a status
				// or the handler failed.
				JobRegistry.getInstance().release(controlJob);
			}
		}
		return response.build();
	}

	/**
	 * Linear search over the control job's children. It returns the first child whose ID equals
	 * tcJobId, or null when none matches or the list is empty.
	 */
	private Job findJob(ExecuteControlJobImpl controlJob, String tcJobId) {
		Job job=null;
		for (Job tcJob: controlJob.getChildrenJobs()) {
			if (tcJob.getId().equals(tcJobId)) {
				job = tcJob;
				break;
			}
		}
		return job;
	}

	/**
	 * Lowercases the proto verdict name with Locale.ENGLISH and looks it up in VerdictKind,
	 * keeping any underscores, e.g. NONE becomes "none". An unmatched name is printed to stdout
	 * and the result stays none, so this conversion never fails the call.
	 */
	private VerdictKind convertVerdict(ExecutionServerMessages.TestCaseStatus protoTCStatus) {
		VerdictKind result = VerdictKind.none;
		ExecutionServerMessages.TestCaseStatus.VerdictKind verdict = protoTCStatus.getVerdict();
		if (verdict!=null) {
			String verdictName = verdict.name().toLowerCase(Locale.ENGLISH);
			try {
				result = VerdictKind.valueOf(verdictName);
			} catch (IllegalArgumentException e) {
				System.out.println("Unknown verdict kind \""+verdictName+"\"");
			}
		}
		return result;
	}

	@Override
	public Status saveLogPacket(RpcController controller,
					SaveLogPacketRequest request) throws ServiceException {
		Status.Builder response;
		try {
			validateSession(request.getSessionId());
			String errorMessage=null;
			// The error message is taken only when the request has a status carrying one. A null
			// message means the packet is written normally.
			if (request.hasStatus() && request.getStatus().hasErrorMessage()) {
				errorMessage = request.getStatus().getErrorMessage();
			}
			LogPacket logPacket = new LogPacket();
			logPacket.setFilename(request.getFilename());
			logPacket.setPacketId(request.getPacketId());
			logPacket.setHasNext(request.getHasNext());
			logPacket.setContent(request.getContent().toByteArray());
			logPacket.setErrorMessage(errorMessage);
			logPacket.setServerInitiated(request.getServerInitiated());
			// Hands the packet to the file-writing overload below. An IOException from it ends in
			// the catch as an error status.
			saveLogPacket(logPacket);
			response = Convert.createStatusOK();
		} catch (Exception e) {
			response = Convert.createStatusError("Error calling controlStarted", e);
		}
		return response.build();
	}


	
	@Override
	public void teCancelRequest(RpcController controller,
			TECancelRequest request,
			RpcCallback<Status> done) {
		Status status;
		try {
			status = teCancelRequest(controller, request);
		} catch (ServiceException e) {
			status = Convert.createStatusError("Error calling teCancelRequest", e).build();
		}
		done.run(status);
	}

	@Override
	public void teInputRequest(RpcController controller,
			TEInputRequest request,
			RpcCallback<TEResponse> done) {
		TEResponse response;
		try {
			response = teInputRequest(controller, request);
		} catch (ServiceException e) {
			response = TEResponse.newBuilder()
							.setStatus(Convert.createStatusError("Error calling teInputRequest", e))
							.build();
		}
		done.run(response);
	}

	@Override
	public void teMessageRequest(RpcController controller,
			TEMessageRequest request,
			RpcCallback<Status> done) {
		Status response;
		try {
			response = teMessageRequest(controller, request);
		} catch (ServiceException e) {
			response = Convert.createStatusError("Error calling teMessageRequest", e).build();
		}
		done.run(response);
	}

	@Override
	public void teSelectionRequest(RpcController controller,
			TESelectionRequest request,
			RpcCallback<TEResponse> done) {
		TEResponse response;
		try {
			response = teSelectionRequest(controller, request);
		} catch (ServiceException e) {
			response = TEResponse.newBuilder()
							.setStatus(Convert.createStatusError("Error calling teSelectionRequest", e))
							.build();
		}
		done.run(response);
	}

	@Override
	public void serverShutdown(RpcController controller,
			ServerShutdownRequest request,
			RpcCallback<Status> done) {
		Status status;
		try {
			status = serverShutdown(controller, request);
		} catch (ServiceException e) {
			status = Convert.createStatusError("Error calling serverShutdown", e).build();
		}
		done.run(status);
	}

	@Override
	public void testCaseStarted(RpcController controller,
			TestCaseStartedRequest request,
			RpcCallback<Status> done) {
		Status status;
		try {
			status = testCaseStarted(controller, request);
		} catch (ServiceException e) {
			status = Convert.createStatusError("Error calling testCaseStarted", e).build();
		}
		done.run(status);
	}

	@Override
	public void testCaseFinished(RpcController controller,
			TestCaseFinishedRequest request,
			RpcCallback<Status> done) {
		Status status;
		try {
			status = testCaseFinished(controller, request);
		} catch (ServiceException e) {
			status = Convert.createStatusError("Error calling testCaseFinished", e).build();
		}
		done.run(status);
	}

	@Override
	public void controlStarted(RpcController controller,
			ControlStartedRequest request,
			RpcCallback<Status> done) {
		Status status;
		try {
			status = controlStarted(controller, request);
		} catch (ServiceException e) {
			status = Convert.createStatusError("Error calling controlStarted", e).build();
		}
		done.run(status);
	}

	@Override
	public void controlFinished(RpcController controller,
			ControlFinishedRequest request,
			RpcCallback<Status> done) {
		Status status;
		try {
			status = controlFinished(controller, request);
		} catch (ServiceException e) {
			status = Convert.createStatusError("Error calling controlFinished", e).build();
		}
		done.run(status);
	}

	@Override
	public void saveLogPacket(RpcController controller,
			SaveLogPacketRequest request,
			RpcCallback<Status> done) {
		Status status;
		try {
			status = saveLogPacket(controller, request);
		} catch (ServiceException e) {
			status = Convert.createStatusError("Error calling saveLogPacket", e).build();
		}
		done.run(status);
	}
	
	/**
	 * Requires the exact session ID held by the context. A mismatch throws a ServiceException
	 * naming both IDs, and every caller turns it into an error status.
	 */
	private void validateSession(String sessionID) throws ServiceException {
		if (!sessionID.equals(clientContext.getSessionID())) {
			throw new ServiceException(MessageFormat.format("Invalid session ID {0} expecting {1}",
							sessionID, clientContext.getSessionID()));
		}
	}

	@Override
	public Status campaignStarted(RpcController controller,
					CampaignStartedRequest request) throws ServiceException {
		Status.Builder response;
		try {
			validateSession(request.getSessionId());
			String jobId = request.getJobId();
			JobImpl job = JobRegistry.getInstance().getJob(jobId);
			// Stored as the parent job before anything else. testCaseStarted then creates batch
			// children under it, and controlFinished compares against it.
			clientContext.setParentJob(job);
			job.setStatus(JobStatus.RUNNING);
			// The job must be an ExecuteCampaignJobImpl. Another type throws ClassCastException,
			// and a null job throws NullPointerException at setStatus; both come back as an error
			// status.
			handler.campaignStarted((ExecuteCampaignJobImpl) job, toJava(request.getTestCampaign()));
			response = Convert.createStatusOK();
		} catch (Exception e) {
			response = Convert.createStatusError("Error calling campaignStarted: ", e);
		}
		return response.build();
	}
	
	
	/**
	 * Only the project name and the clf path are carried over from the proto campaign.
	 */
	private TestCampaign toJava(ExecutionServerMessages.TestCampaign testCampaign) {
		return new TestCampaign(testCampaign.getProjectName(),
				testCampaign.getClfPath());
	}

	@Override
	public Status campaignFinished(RpcController controller,
					CampaignFinishedRequest request) throws ServiceException {
		Status.Builder response;
		try {
			validateSession(request.getSessionId());
			String jobId = request.getJobId();
			JobImpl job = JobRegistry.getInstance().getJob(jobId);
			// The status is set with false as its second argument, and notifyStatusChanged is
			// called only at the end, after the log is attached and the handler has run.
			job.setStatus(JobStatus.FINISHED, false);
			// The log collected by the context under this job's ID is attached to the job.
			job.setLog(clientContext.getLog(job.getId()));
			handler.campaignFinished((ExecuteCampaignJobImpl) job, toJava(request.getTestCampaign()));
			job.notifyStatusChanged();
			response = Convert.createStatusOK();
		} catch (Exception e) {
			response = Convert.createStatusError("Error calling campaignStarted: ", e);
		}
		return response.build();
	}

	@Override
	public void campaignStarted(RpcController controller,
			CampaignStartedRequest request,
			RpcCallback<Status> done) {
		Status response;
		try {
			response = campaignStarted(controller, request);
		} catch (ServiceException e) {
			response = Convert.createStatusError("Error calling controlFinished", e).build();
		}
		done.run(response);
	}

	@Override
	public void campaignFinished(RpcController controller,
			CampaignFinishedRequest request,
			RpcCallback<Status> done) {
		Status response;
		try {
			response = campaignFinished(controller, request);
		} catch (ServiceException e) {
			response = Convert.createStatusError("Error calling controlFinished", e).build();
		}
		done.run(response);
	}
	
	/**
	 * Per-file receive state: the target file and, once the first packet has arrived, the open
	 * stream into it.
	 */
	private static class TransferState { 
		FileOutputStream fOut;
		File localFile;
	}
	
	/**
	 * Keyed by file name. An entry is stored only after a packet passes the error check, and it is
	 * removed on the last packet or on an error.
	 */
	private Map<String, TransferState> fileMap = new HashMap<String,TransferState>();

	
	/**
	 * Writes one packet of a file transfer. Example with packets 0, 1, 2, where only packet 2 has
	 * hasNext false: packet 0 creates the state, opens the stream, stores the entry and writes.
	 * Packet 1 finds the entry and writes. Packet 2 writes, closes the stream, removes the entry
	 * and reports a SaveResult holding the local file.
	 */
	public void saveLogPacket(LogPacket logPacket) throws IOException {
		String filename = logPacket.getFilename();
		
		TransferState ts = fileMap.get(filename);
		if (ts == null) {
			ts = new TransferState();
			// Client-initiated transfers write to the given file name as a local path.
			// Server-initiated ones go to a new tmpTlz*.tlz file in the context's temp directory.
			if (!logPacket.isServerInitiated()) {
				ts.localFile = new File(logPacket.getFilename());
			}
			else {
				ts.localFile = File.createTempFile("tmpTlz", ".tlz", clientContext.getTempDir());
			}
		}
		
		// The stream is opened only for packet ID 0. If that fails, the exception is reported as
		// the file's save result.
		if (ts.fOut==null && logPacket.getPacketId()==0) {
			try {
				ts.fOut = new FileOutputStream(ts.localFile);
			} catch (FileNotFoundException e) {
				clientContext.setSaveLogResult(filename, new SaveResult(e));
			}
		}
		// Without an open stream the packet is dropped. This happens when the open failed or when
		// a file's first packet seen has a non-zero ID, and no entry is stored in that case.
		if (ts.fOut==null) {
			return;
		}
		// A packet carrying an error message closes the stream, removes the entry and reports the
		// failure. If the error comes on packet 0, the file has already been created by the open.
		if (logPacket.getErrorMessage()!=null) {
			handleError(filename, new SaveResult(new Exception(logPacket.getErrorMessage())), ts.fOut);
			return;
		}
		// Stored only after the error check, so a transfer that fails on its first packet never
		// enters the map.
		fileMap.put(filename, ts);
		try {
			ts.fOut.write(logPacket.getContent());
		} catch (IOException e) {
			handleError(filename, new SaveResult(e), ts.fOut);
			return;
		}
		// The last packet closes the file and reports success with the local file.
		if (!logPacket.isHasNext()) {
			try {
				ts.fOut.close();
			} catch (IOException e) {}
			fileMap.remove(filename);
			clientContext.setSaveLogResult(filename, new SaveResult(ts.localFile));
		}
	}

	/**
	 * Closes the stream, ignoring close failures, then removes the file's entry and reports the
	 * given failure result to the context.
	 */
	private void handleError(String filename, SaveResult saveResult,
			FileOutputStream fOut) {
		try {
			fOut.close();
		} catch (IOException e) {}
		fileMap.remove(filename);
		clientContext.setSaveLogResult(filename, saveResult);
	}

}
