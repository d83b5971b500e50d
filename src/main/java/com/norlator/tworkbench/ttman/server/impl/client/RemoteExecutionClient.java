package com.norlator.tworkbench.ttman.server.impl.client;

import com.google.protobuf.ByteString;
import com.google.protobuf.ServiceException;
import com.googlecode.protobuf.socketrpc.SocketRpcProtos;
import com.norlator.ttthree.logging.ILogModelFactory;
import com.norlator.ttthree.logging.ILogModelView;
import com.norlator.ttthree.logging.IPersistentLogModel;
import com.norlator.ttthree.logging.events.ILogEvent;
import com.norlator.ttthree.logging.events.ILogEventAnnotation;
import com.norlator.ttthree.logging.impl.binary.BaseBinaryDecoder;
import com.norlator.ttthree.logging.impl.model.ILogEventProcessor;
import com.norlator.ttthree.logging.impl.model.PersistentLogModel;
import com.norlator.tworkbench.ttman.server.api.AuthenticationException;
import com.norlator.tworkbench.ttman.server.api.Credentials;
import com.norlator.tworkbench.ttman.server.api.EmptyExecutionHandler;
import com.norlator.tworkbench.ttman.server.api.ExecuteCampaignJob;
import com.norlator.tworkbench.ttman.server.api.ExecuteControlJob;
import com.norlator.tworkbench.ttman.server.api.ExecuteTestCaseJob;
import com.norlator.tworkbench.ttman.server.api.ExecutionServerMode;
import com.norlator.tworkbench.ttman.server.api.ExecutorRequirements;
import com.norlator.tworkbench.ttman.server.api.ICampaignExecution;
import com.norlator.tworkbench.ttman.server.api.IExecutionAttributes;
import com.norlator.tworkbench.ttman.server.api.IExecutionHandler;
import com.norlator.tworkbench.ttman.server.api.IExecutionServer;
import com.norlator.tworkbench.ttman.server.api.IPluginConfiguration;
import com.norlator.tworkbench.ttman.server.api.IProjectManager;
import com.norlator.tworkbench.ttman.server.api.IServiceIds;
import com.norlator.tworkbench.ttman.server.api.ITestAdapterConfiguration;
import com.norlator.tworkbench.ttman.server.api.Job;
import com.norlator.tworkbench.ttman.server.api.JobKind;
import com.norlator.tworkbench.ttman.server.api.JobRegistry;
import com.norlator.tworkbench.ttman.server.api.JobStatus;
import com.norlator.tworkbench.ttman.server.api.Parameter;
import com.norlator.tworkbench.ttman.server.api.TestCampaign;
import com.norlator.tworkbench.ttman.server.api.TestCase;
import com.norlator.tworkbench.ttman.server.api.TestCaseStatus;
import com.norlator.tworkbench.ttman.server.api.TestCaseStatusImpl;
import com.norlator.tworkbench.ttman.server.api.VerdictKind;
import com.norlator.tworkbench.ttman.server.api.channel.Channel;
import com.norlator.tworkbench.ttman.server.api.channel.ClientChannelDispatcher;
import com.norlator.tworkbench.ttman.server.api.impl.job.ExecuteCampaignJobImpl;
import com.norlator.tworkbench.ttman.server.api.impl.job.ExecuteControlJobImpl;
import com.norlator.tworkbench.ttman.server.api.impl.job.ExecuteTestCaseJobImpl;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionRequestHandler.ExecutionRequestHandlerService;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.Argument;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.Attribute;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.AuthenticationRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.AuthenticationResponse;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.CheckConnectionRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.ClearLogRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.DisconnectRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.EnableLoggingRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.EnqueueCampaignExecutionRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.ExecuteControlRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.ExecuteTestCaseRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.ExecutionJobsResponse;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.ExecutionService;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.JobResponse;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.ListAvailableTestCaseRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.ListAvailableTestCaseResponse;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.ListAvailableTestControlModulesRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.ListAvailableTestControlModulesResponse;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.ListExecutionJobsRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.LoadTestSuiteFromFileRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.LoadTestSuiteFromStringRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.LoadTestSuiteResponse;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.ReloadTestSystemRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.SaveLogRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.SaveLogResponse;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.SetJVMArgumentsRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.SetModuleParametersRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.SetTestAdapterConfigurationRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.ShutdownRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.StopExecutionRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.TestCaseStatusRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.TestCaseStatusResponse;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.UnloadTestSuiteRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.VersionResponse;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServerMessages;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServerMessages.Status;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServerMessages.StatusKind;
import com.norlator.tworkbench.ttman.server.impl.IExecutionServerConstants;
import com.norlator.tworkbench.ttman.server.impl.connection.SocketClientConnectionDispatcher;
import com.norlator.tworkbench.ttman.server.impl.rpc.proto.ChannelRpcController;
import com.norlator.tworkbench.ttman.server.impl.rpc.proto.FullDuplexProtobufRPC;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a remote execution client which connects to the execution server
 * through TCP/IP using the Google protocol buffer (protobuf SocketRPC)
 * protocol.<br/>
 * <br/>
 * <b>Note:</b> The {@link #loadTestSuiteFromFile(java.io.File)} method requires
 * the input file to be accessible to the execution server, as it only passes
 * the file path to the server instead of the file content. For other, more
 * generic ways to load the test suite, see
 * {@link #loadTestSuiteFromFile0(String, String)}.
 */
public class RemoteExecutionClient implements IExecutionServer,
		IExecutionServerConstants, ICampaignExecution {

	static Logger logger = LoggerFactory
			.getLogger(RemoteExecutionClient.class);

	/**
	 * clientContext holds the session ID, the connected flag, the RPC connection and the log
	 * models.
	 */
	private ClientContext clientContext = new ClientContext();

	/**
	 * The mode is sent at authentication and decides what disconnect does.
	 */
	private ExecutionServerMode mode = ExecutionServerMode.TC_EXECUTION;

	/**
	 * The TE listener is replaced on each test suite load and closed on cleanup.
	 */
	private TEStreamListener teStreamListener;
	
	/**
	 * This stays an immutable empty map until connect fills it, and is reset on disconnect.
	 */
	private Map<String,String> serverAttributes = Collections.emptyMap();

	/**
	 * The project manager is created on connect; getProjectManager refuses to return it while
	 * disconnected.
	 */
	private RemoteProjectManager projectManager;

	/** Creates a remote execution client for controller-based TC execution. */
	public RemoteExecutionClient() {
		this(ExecutionServerMode.TC_EXECUTION);
	}

	/**
	 * Creates a remote execution client in the specified mode (controller-based
	 * TC execution or campaign execution).
	 */
	public RemoteExecutionClient(ExecutionServerMode mode) {
		// The default factory builds a new PersistentLogModel per call, with an event processor
		// that adds no annotations.
		this(mode, new ILogModelFactory() {
			@Override
			public IPersistentLogModel createPersistentLogModel() {
				IPersistentLogModel logModel = new PersistentLogModel(
						0, new BaseBinaryDecoder(),
						new ILogEventProcessor() {
							public void setLogModel(ILogModelView logModel) {
							}
							public List<ILogEventAnnotation> process(
									ILogEvent logEvent) {
								return Collections.emptyList();
							}
						});
				return logModel;
			}
		});
	}

	/**
	 * Creates a remote execution client in the specified mode and using the
	 * specified log model factory.
	 */
	public RemoteExecutionClient(ExecutionServerMode mode,
			ILogModelFactory logModelFactory) {
		// Only mode and factory are stored; no connection is opened until connect is called.
		this.mode = mode;
		clientContext.setLogModelFactory(logModelFactory);
	}
	
	/**
	 * Creates a remote execution client in the specified mode and using the
	 * specified log model factory.
	 * 
	 * @deprecated the remote execution client does not create any connection
	 *             until connect is called.
	 */
	@Deprecated
	public RemoteExecutionClient(InetAddress address, int portNumber,
			ExecutionServerMode mode, ILogModelFactory logModelFactory) {
		this.mode = mode;
		clientContext.setLogModelFactory(logModelFactory);
	}
	
	/**
	 * Creates a remote execution client in the specified mode.
	 * 
	 * @deprecated the remote execution client does not create any connection
	 *             until connect is called.
	 */
	@Deprecated
	public RemoteExecutionClient(InetAddress address, int portNumber, ExecutionServerMode mode) {
		this(address, portNumber, mode, 
			new ILogModelFactory() {
				@Override
				public IPersistentLogModel createPersistentLogModel() {
					IPersistentLogModel logModel = new PersistentLogModel(
							0, new BaseBinaryDecoder(),
							new ILogEventProcessor() {
								public void setLogModel(ILogModelView logModel) {
								}
								public List<ILogEventAnnotation> process(
										ILogEvent logEvent) {
									return Collections.emptyList();
								}
							});
					return logModel;
				}
			});
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @throws IOException
	 *             if unable to connect, based on information in the protocol.
	 */
	@Override
	public void connect(String host, int port, Credentials credentials,
			IExecutionHandler handler) throws IOException,
			AuthenticationException {
		clientContext.setServerHost(host);
		clientContext.setServerPort(port);
		// This holder is filled step by step, so the catch block can close exactly the parts that
		// were already opened.
		ClientContext.ProtoRpcConnection con = new ClientContext.ProtoRpcConnection();
		try {
			ClientChannelDispatcher connectionDispatcher = new SocketClientConnectionDispatcher(
					InetAddress.getByName(host), port);
			clientContext.setConnectionDispatcher(connectionDispatcher);

			// Connect to the server (channel 1 carries the execution requests)
			ExecutionRequestHandlerServiceImpl executionRequestHandlerImpl = new ExecutionRequestHandlerServiceImpl(
					clientContext, new ClientHandler(handler));
			con.channel = connectionDispatcher
					.connectToChannel(IServiceIds.EXECUTION_SERVICE_ID);
			con.rpcController = new ChannelRpcController();
			con.callbackServer = new FullDuplexProtobufRPC<ExecutionRequestHandlerService.BlockingInterface, ExecutionService.BlockingInterface>(
					con.channel, executionRequestHandlerImpl,
					ExecutionRequestHandlerService.BlockingInterface.class,
					ExecutionService.BlockingInterface.class);
			con.execServerBlocking = con.callbackServer
					.getCallbackInterface();
			// The full-duplex RPC endpoint is started before the first blocking call, so replies
			// and server-initiated requests on channel 1 are processed from the version request
			// on.
			con.callbackServer.start();
			clientContext.setProtoRpcConnection(con);

			// The project manager shares clientContext, so it sees the session and connection set
			// up here.
			projectManager = new RemoteProjectManager(clientContext);
			
			//get the execution servers version
			ExecutionServer.VersionRequest request
				= ExecutionServer.VersionRequest.newBuilder().build();
			VersionResponse versionResponse = 
					clientContext.getProtoRpcConnection().execServerBlocking
								.version(clientContext.getProtoRpcConnection().rpcController, request);
			checkCommunicationResponse(versionResponse);

			//check protocol version
			if(versionResponse.getMajorVersion() != SERVER_MAJOR_VERSION) {
				throw failure(MessageFormat.format(
						"Incompatible protocol version: expected major version {0}, execution server version {1}.{2}.{3} for TTworkbench {4}", //$NON-NLS-1$
						SERVER_MAJOR_VERSION,
						versionResponse.getMajorVersion(), 
						versionResponse.getMinorVersion(),
						versionResponse.getBuildNumber(),
						versionResponse.getTtworkbenchVersion() ));
			}
			
			// A fresh mutable map replaces the shared empty map. If the server sends the same
			// attribute name twice, the later value wins.
			serverAttributes = new HashMap<String,String>();
			for(Attribute attr : versionResponse.getAttributeList()) {
				String key = attr.getName();
				String value = attr.getValue();
				serverAttributes.put(key, value);
			}
			
			// Authenticate into server session
			AuthenticationRequest.Builder authRequest = AuthenticationRequest.newBuilder();
			authRequest.setLogin(credentials.getLogin());
			// The password bytes are copied into the request.
			authRequest.setPassword(ByteString.copyFrom(credentials
					.getPassword()));
			// The client mode is sent at authentication and also decides what disconnect does.
			authRequest.setMode(Proto.toProto(mode));

			AuthenticationResponse authResponse = clientContext
					.getProtoRpcConnection().execServerBlocking.authenticate(
							clientContext.getProtoRpcConnection().rpcController, authRequest.build());
			checkCommunicationResponse(authResponse);
			// A missing status is treated as success; only an explicit non-OK code fails
			// authentication.
			if (authResponse.hasStatus()
					&& authResponse.getStatus().getErrorCode() != StatusKind.OK) {
				throw serverError(
						"Error while authenticating to server", //$NON-NLS-1$
						authResponse.getStatus());
			}

			String sessionID = authResponse.getSessionId();
			clientContext.setSessionID(sessionID);
			// The connected flag is set only after version check and authentication both pass. Any
			// earlier failure leaves checkConnection rejecting calls.
			clientContext.setConnected(true);
		} catch (Exception e) {
			// clean up: close possibly open callback server and channel before
			// rethrowing
			if (con.callbackServer != null)
				con.callbackServer.shutdown();
			if (con.channel != null)
				con.channel.close();

			// IOExceptions, including those built by failure() and serverError(), pass through
			// unchanged. Anything else, such as a ServiceException from the RPC stub or a runtime
			// exception, is wrapped as "Communication error: <message>".
			if (e instanceof IOException)
				throw (IOException) e;
			else
				throw failure("Communication error", e); //$NON-NLS-1$
		}
	}

	/**
	 * Not supported on client.
	 * 
	 * @throws IOException
	 *             always.
	 */
	@Override
	public void startServer(int port, Credentials adminCredentials,
			IExecutionHandler handler) throws IOException {
		throw new IOException(
				"startServer not supported on client side"); //$NON-NLS-1$
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws IOException
	 *             if unable to disconnect, based on information in the
	 *             protocol.
	 */
	@Override
	public void disconnect() throws IOException {
		ClientContext.ProtoRpcConnection protoRpcConnection = clientContext
				.getProtoRpcConnection();

		// A client that never connected, or has already disconnected, has nothing to release.
		if (protoRpcConnection == null) {
			return;
		}

		// A connection without a stub is skipped entirely, including the local cleanup.
		if (protoRpcConnection.execServerBlocking != null) {
			try{
				// In TC_EXECUTION mode, disconnecting force-shuts the server and releases the
				// jobs. In CAMPAIGN_EXECUTION mode it only ends the session with clearJobs=false,
				// so enqueued campaigns stay on the server.
				switch (mode) {
					case TC_EXECUTION:
						disconnectTC();
						break;
					case CAMPAIGN_EXECUTION:
						disconnect(false);
						break;
					default:
						break;
				}
			} finally {
				try{
					if (protoRpcConnection.callbackServer != null)
						protoRpcConnection.callbackServer.shutdown();
					protoRpcConnection.execServerBlocking = null;
					protoRpcConnection.rpcController = null;
					if (protoRpcConnection.channel != null) {
						protoRpcConnection.channel.close();
						protoRpcConnection.channel = null;
					}
					
					clientContext.cleanupCampaignStatus();
					clientContext.cleanupMainLog(true);
					clientContext.setConnected(false);
					
					// Cleared last, so a repeated disconnect returns early at the null check.
					clientContext.setProtoRpcConnection(null);
				} catch (Exception e) {
					//can be ignored, we just want to clear the resources
				}
				// These run outside the inner try, so the TE listener and server attributes are
				// reset even if the resource cleanup above throws.
				shutdownTEListener();
				serverAttributes = Collections.emptyMap();
			}
		}
	}
	
	/**
	 * Disconnects from the Execution Server.
	 * 
	 * @param clearJobs
	 *            determines what should be done with the previously started
	 *            execution jobs (e.g. campaign executions). In case clearJobs
	 *            is set to true, the jobs will be removed from the Execution
	 *            Server, otherwise they will not be removed. Note that stopping
	 *            or shutting down the server afterwards will stop all the jobs
	 *            in any case.
	 */
	private void disconnect(boolean clearJobs) throws IOException {
		try {
			DisconnectRequest.Builder request 
				= DisconnectRequest.newBuilder();
			// false keeps this session's jobs on the server.
			request.setClearJobs(clearJobs);
			request.setSessionId(clientContext.getSessionID());
			Status response = clientContext.getProtoRpcConnection().execServerBlocking.disconnect(
				clientContext.getProtoRpcConnection().rpcController, request.build());
			checkCommunicationResponse(response);
			if (response.getErrorCode() != StatusKind.OK) { 
				throw serverError("Error while shutting down server", //$NON-NLS-1$
						response);
			}
		} catch (IOException e) {
			// Exceptions already built by failure() or serverError() pass through unchanged; only
			// other exceptions are wrapped as "Communication error".
			throw e;
		} catch (Exception e) {
			throw failure("Communication error", e); //$NON-NLS-1$
		}
	}
	
	private void disconnectTC() throws IOException, AuthenticationException {
		// shutdownServer returns silently when not connected. Its exceptions propagate, and job
		// release is then skipped.
		shutdownServer(true);
		try {
			// Job release is best effort; a failure here must not stop the disconnect.
			releaseExecutionJobs();
		} catch (Exception e) {
			//can be ignored, we just want to disconnect
		}
	}

	/**
	 * Every job the server lists is released from the JobRegistry singleton. Any failure,
	 * including a lost connection, is swallowed.
	 */
	private void releaseExecutionJobs() {
		try{
			List<Job> executionJobs = listExecutionJobs();
			for (Job job : executionJobs) {
				JobRegistry.getInstance().release(job);
			}
		} catch (Exception e) {
			//can be ignored, we just want to disconnect
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws IOException
	 *             if unable to set based on information in the protocol.
	 */
	@Override
	public void setEnvironmentVariables(Map<String, String> environment,
			boolean replace) throws IOException {
		checkConnection();
		try {
            ExecutionServer.SetEnvironmentRequest.Builder request 
            	= ExecutionServer.SetEnvironmentRequest.newBuilder();
			// Each map entry becomes one name/value Argument.
			for (Map.Entry<String, String> origEnvVar : environment.entrySet()) {
                Argument.Builder envVar 
                	= Argument.newBuilder();
				envVar.setName(origEnvVar.getKey());
				envVar.setValue(origEnvVar.getValue());
				request.addEnvironment(envVar);
			}

			request.setSessionId(clientContext.getSessionID());
			Status response = clientContext.getProtoRpcConnection().execServerBlocking
					.setEnvironmentVariables(clientContext.getProtoRpcConnection().rpcController, request.build());
			checkCommunicationResponse(response);
			if(response.getErrorCode() != StatusKind.OK)
				throw serverError("Error while setting environment variables", response); //$NON-NLS-1$
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw failure("Communication error", e); //$NON-NLS-1$
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws IOException
	 *             if unable to set based on information in the protocol.
	 */
	@Override
	public void setJVMArguments(String... vmArguments) throws IOException {
		Map<String, String> vmArgsMap = new HashMap<String, String>(
				vmArguments.length);
		for (String vmArg : vmArguments) {
			// Each argument becomes a name with an empty value, for example "-Xmx512m" becomes
			// ("-Xmx512m", ""). Duplicates collapse into one entry, and the order sent follows
			// HashMap iteration, not the order given.
			vmArgsMap.put(vmArg, ""); //$NON-NLS-1$
		}
		setJVMArguments(vmArgsMap);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws IOException
	 *             if unable to set based on information in the protocol.
	 */
	@Override
	public void setJVMArguments(Map<String, String> vmArguments)
			throws IOException {
		checkConnection();
		try {
            SetJVMArgumentsRequest.Builder request
            	= SetJVMArgumentsRequest.newBuilder();
			
            for ( Map.Entry<String,String> origArgument : vmArguments.entrySet() ) {
                Argument.Builder argument 
                	= Argument.newBuilder();
				argument.setName(origArgument.getKey());
				argument.setValue(origArgument.getValue());
				request.addArguments(argument);
			}
			
            request.setSessionId(clientContext.getSessionID());
			Status response = clientContext.getProtoRpcConnection().execServerBlocking
					.setJVMArguments(clientContext.getProtoRpcConnection().rpcController, request.build());
			checkCommunicationResponse(response);
            if (response.getErrorCode() != StatusKind.OK)
				throw serverError(
						"Error while setting Java VM arguments", //$NON-NLS-1$
						response);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw failure("Communication error", e); //$NON-NLS-1$
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws IOException
	 *             if unable to set based on information in the protocol.
	 */
	@Override
	public void setModuleParameters(Set<Parameter> parameters)
			throws IOException {
		checkConnection();
		try {
            SetModuleParametersRequest.Builder request 
            	= SetModuleParametersRequest.newBuilder();
			for (Parameter origParam : parameters) {
				request.addModuleParameters(buildParameter(origParam));
			}
            
            request.setSessionId(clientContext.getSessionID()); 
			Status response = clientContext.getProtoRpcConnection().execServerBlocking
					.setModuleParameters(clientContext.getProtoRpcConnection().rpcController, request.build());
			checkCommunicationResponse(response);
			if (response.getErrorCode() != StatusKind.OK)
				throw serverError("Error while setting TTCN-3 module parameters", response); //$NON-NLS-1$
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw failure("Communication error", e); //$NON-NLS-1$
		}
	}

	/**
	 * The encoded value bytes are copied into the message.
	 */
	private ExecutionServerMessages.Parameter.Builder buildParameter(
			Parameter origParam) {
		ExecutionServerMessages.Parameter.Builder param 
			= ExecutionServerMessages.Parameter.newBuilder();
		param.setName(origParam.getName());
		param.setEncoding(origParam.getEncoding());
		param.setEncodedValue(ByteString.copyFrom(origParam.getEncodedValue()));
		return param;
	}

	/**
	 * Loads a test suite from a file whose path must be accessible to the
	 * execution server.
	 */
	@Override
	public void loadTestSuiteFromFile(File file) throws IOException {
		// No project is sent, and the path goes as given, so a relative path is interpreted on the
		// server side.
		loadTestSuiteFromFile0(null, file.getPath());
	}

	/**
	 * Loads a test suite from an file on the execution server, using the
	 * specified project.
	 * 
	 * @param project
	 *            the project to be used for loading the test suite. Must not be
	 *            null or empty.
	 * @param clfPath
	 *            path of a test loader file on the execution server 
	 * 
	 * @throws IllegalArgumentException
	 *             if project is null or empty, or if clfPath is null or empty.
	 * 
	 * @throws IOException
	 *             if unable to load based on information in the protocol.
	 * 
	 * @see #loadTestSuiteFromString(String, String)
	 */
	@Override
	public InputStream loadTestSuiteFromFile(String project, String clfPath)
			throws IOException {
		// Whitespace-only values count as empty.
		if (project == null || project.trim().length() == 0) {
			throw new IllegalArgumentException(
					"Project name must not be null or empty");
		} else if (clfPath == null || clfPath.trim().length() == 0) {
			throw new IllegalArgumentException(
					"CLF path must not be null or empty");
		}
		return loadTestSuiteFromFile0(project, clfPath);
	}

	/**
	 * Loads a test suite from an in-memory CLF on the execution server, using
	 * the specified project.
	 * 
	 * @param project
	 *            the project to be used for loading the test suite. Must not be
	 *            null or empty.
	 * @param clfContent
	 *            content of a test loader file (CLF)
	 * 
	 * @throws IllegalArgumentException
	 *             if project is null or empty, or if clfContent is null or
	 *             empty.
	 * 
	 * @throws IOException
	 *             if unable to load based on information in the protocol.
	 * 
	 * @see #loadTestSuiteFromFile(String, String)
	 */
	@Override
	public InputStream loadTestSuiteFromString(String project,
			String clfContent) throws IOException {
		// Only the project is checked here; loadTestSuiteFromString0 checks the content.
		if (project == null || project.trim().length() == 0) {
			throw new IllegalArgumentException(
					"Project name must not be null or empty");
		}
		return loadTestSuiteFromString0(project, clfContent);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws IOException
	 *             if unable to list based on information in the protocol.
	 */
	@Override
	public Set<TestCase> listAvailableTestCases() throws IOException,
			AuthenticationException {
		checkConnection();
		try {
            ListAvailableTestCaseRequest.Builder request 
            	= ListAvailableTestCaseRequest.newBuilder();
            request.setSessionId(clientContext.getSessionID());
			ListAvailableTestCaseResponse response = clientContext.getProtoRpcConnection().execServerBlocking
					.listAvailableTestCases(clientContext.getProtoRpcConnection().rpcController,
					request.build());
			checkCommunicationResponse(response);
			// A response without a status counts as success; only an explicit non-OK code is an
			// error.
			if (response.hasStatus()
					&& response.getStatus().getErrorCode() != StatusKind.OK) {
				throw serverError(
						"Error while listing available test cases", //$NON-NLS-1$
						response.getStatus());
            }
			
			// Each server entry becomes a TestCase built from its module and name.
			Set<TestCase> testcases = new HashSet<TestCase>();
			for (ExecutionServerMessages.TestCase originalTC : response.getTestcasesList()) {
				testcases.add(new TestCase(originalTC.getModule(), originalTC.getName()));
			}
			return testcases;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw failure("Communication error", e); //$NON-NLS-1$
		}
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @throws IOException
	 *             if unable to list based on information in the protocol.
	 */
	@Override
	public Set<String> listAvailableTestControlModules() throws IOException,
			AuthenticationException {
		checkConnection();
		try {
			ListAvailableTestControlModulesRequest.Builder request 
				= ListAvailableTestControlModulesRequest.newBuilder();
			request.setSessionId(clientContext.getSessionID());
			ListAvailableTestControlModulesResponse response 
				= clientContext.getProtoRpcConnection().execServerBlocking.listAvailableTestControlModules(
							clientContext.getProtoRpcConnection().rpcController, request.build());
			checkCommunicationResponse(response);
			if (response.hasStatus()
					&& response.getStatus().getErrorCode() != StatusKind.OK) {
				throw serverError(
						"Error while listing available test control modules", //$NON-NLS-1$
						response.getStatus());
            }
			
			// Module names are collected into a set, so duplicates from the server appear once.
			Set<String> modules = new HashSet<String>(response.getModulesList());
			return modules;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw failure("Communication error", e); //$NON-NLS-1$
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws IOException
	 *             if unable to start based on information in the protocol.
	 */
	@Override
	public ExecuteControlJob executeControl(String module)
			throws IOException {
		checkConnection();
		try {
			String sessionId = clientContext.getSessionID();
            ExecuteControlRequest.Builder request 
            	= ExecuteControlRequest.newBuilder();
			request.setModule(module);
			request.setSessionId(sessionId);
			JobResponse response = clientContext.getProtoRpcConnection().execServerBlocking.executeControl(
											clientContext.getProtoRpcConnection().rpcController, request.build());
			checkCommunicationResponse(response);
			if (response.hasStatus()
					&& response.getStatus().getErrorCode() != StatusKind.OK) {
				throw serverError(MessageFormat
						.format("Error while executing control part for module {0}", //$NON-NLS-1$
								module), response.getStatus());
			}

			String jobId = response.getJobId();
			if (jobId == null) {
				return null;
			}

            // The control job logs into the shared main log model.
            IPersistentLogModel mainLogModel = clientContext.getMainLogModel();
            
            ExecuteControlJobImpl currentControlJob 
            	= new ExecuteControlJobImpl(jobId, sessionId, module, mainLogModel);
			currentControlJob.setStatus(JobStatus.WAITING);
			// Stored as the context's parent job; a later executeControl replaces it.
			clientContext.setParentJob(currentControlJob);
			return currentControlJob;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw failure("Communication error", e); //$NON-NLS-1$
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws IOException
	 *             if unable to start based on information in the protocol.
	 */
	@Override
	public ExecuteTestCaseJob executeTestCase(String module,
			String testCaseName, List<Parameter> parameters) throws IOException {
		checkConnection();
		try {
			String sessionId = clientContext.getSessionID();
			
            ExecuteTestCaseRequest.Builder request 
            	= ExecuteTestCaseRequest.newBuilder();
			ExecutionServerMessages.TestCase.Builder testcase 
				= ExecutionServerMessages.TestCase.newBuilder();
			testcase.setModule(module);
			testcase.setName(testCaseName);
			request.setTestcase(testcase);
			request.setSessionId(sessionId);
			if (parameters != null) {
				for (Parameter parameter : parameters) {
					request.addParameters(buildParameter(parameter));
				}
			}
			JobResponse response = clientContext.getProtoRpcConnection().execServerBlocking.executeTestCase(
											clientContext.getProtoRpcConnection().rpcController, request.build());
			checkCommunicationResponse(response);
			if (response.hasStatus()
					&& response.getStatus().getErrorCode() != StatusKind.OK) {
				throw serverError(MessageFormat
						.format("Error while executing test case {0} from module {1}", //$NON-NLS-1$
								testCaseName, module), response.getStatus());
			}

			String jobId = response.getJobId();
			if (jobId == null) {
				return null;
			}

            // Each test case job gets a fresh log model from the configured factory.
            IPersistentLogModel logModel 
            	= clientContext.getLogModelFactory().createPersistentLogModel();
            ExecuteTestCaseJobImpl job = new ExecuteTestCaseJobImpl(jobId,
					sessionId, new TestCase(module, testCaseName), parameters,
					null, logModel);
			// Jobs start as WAITING on the client side.
			job.setStatus(JobStatus.WAITING);
			return job;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw failure("Communication error", e); //$NON-NLS-1$
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws IOException
	 *             if unable to list based on information in the protocol.
	 */
	@Override
	public List<Job> listExecutionJobs() throws IOException,
			AuthenticationException {
		checkConnection();
		try {
            ListExecutionJobsRequest.Builder request 
            	= ListExecutionJobsRequest.newBuilder();
			request.setSessionId(clientContext.getSessionID());
			ExecutionJobsResponse response = clientContext.getProtoRpcConnection().execServerBlocking.listExecutionJobs(
													clientContext.getProtoRpcConnection().rpcController, request.build());
			checkCommunicationResponse(response);
			if (response.hasStatus()
					&& response.getStatus().getErrorCode() != StatusKind.OK) {
				throw serverError("Error while listing execution jobs", //$NON-NLS-1$
                                  response.getStatus());
			}
            // A LinkedList keeps the server's order.
            LinkedList<Job> jobs = new LinkedList<Job>();
            for (ExecutionServerMessages.Job job 
            		: response.getJobsList() ) 
			{
			    try {
			        // Kind and status are mapped by protobuf enum name. An entry with an unknown
			        // name is logged and skipped, so the rest of the list is still returned.
			        JobKind kind = JobKind.valueOf( job.getKind().name() );
			        JobStatus status = JobStatus.valueOf( job.getStatus().name() );
                    Job parentJob 
                        = job.hasParentJobId() ? JobRegistry.getInstance().getJob( job.getParentJobId()) : null;

			        jobs.add( JobRegistry.getInstance().getOrCreate(kind, job.getJobId(), 
			                                                        job.getName(), job.getSessionId(), status, parentJob) );
                } catch( IllegalArgumentException ex ) {
                    // A single unrecognised job does not fail the whole listing.
                    logger.error("Unknown job kind or status", ex );
			    }
			}
			return jobs;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw failure("Communication error", e); //$NON-NLS-1$
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws IOException
	 *             if unable to stop based on information in the protocol.
	 */
	@Override
	public void stopExecution(Job... jobs) throws IOException {
		checkConnection();
		try {
			String sessionId = clientContext.getSessionID();
            StopExecutionRequest.Builder request 
            	= StopExecutionRequest.newBuilder();
			// A null array sends no job IDs. A null element throws NullPointerException, which is
			// reported as a communication error.
			if (jobs != null)
				for (Job job : jobs) {
					if (job == null)
						throw new NullPointerException("Job must not be null");
					request.addJobIDs(job.getId());
				}
			request.setSessionId(sessionId);
			
			ExecutionJobsResponse response = clientContext.getProtoRpcConnection().execServerBlocking.stopExecution(
													clientContext.getProtoRpcConnection().rpcController, request.build());
			checkCommunicationResponse(response);
			if (response.hasStatus()
					&& response.getStatus().getErrorCode() != StatusKind.OK) {
				throw serverError("Error while listing execution jobs", //$NON-NLS-1$
                                  response.getStatus());
			}
            
			// The jobs returned by the server are only fed into the registry under this client's
			// session ID; nothing is returned to the caller.
			for (ExecutionServerMessages.Job job 
					: response.getJobsList() )
			{
				try {
					JobKind kind = JobKind.valueOf( job.getKind().name() );
					JobStatus status = JobStatus.valueOf( job.getStatus().name() );
                    Job parentJob 
                        = job.hasParentJobId() ? JobRegistry.getInstance().getJob( job.getParentJobId()) : null;
                    
					JobRegistry.getInstance().getOrCreate(kind, job.getJobId(), 
                                                                    job.getName(), sessionId, status, parentJob);
				} catch( IllegalArgumentException ex ) {
					logger.error("Unknown job kind or status", ex );
				}
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw failure("Communication error", e); //$NON-NLS-1$
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws IOException
	 *             if unable to stop based on information in the protocol.
	 */
	@Override
	public void stopExecution() throws IOException {
		// The null is passed as the whole varargs array, so no job IDs are sent.
		stopExecution(null);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws IOException
	 *             if unable to retrieve based on information in the protocol.
	 */
	@Override
	public Map<Job, TestCaseStatus> getTestCaseStatus(Job... jobs)
			throws IOException {
		checkConnection();
		try {
            TestCaseStatusRequest.Builder request 
            	= TestCaseStatusRequest.newBuilder();
			// A null array sends no job IDs.
			if (jobs != null) {
				for (Job job : jobs) {
					request.addJobIDs(job.getId());
				}
			}

			request.setSessionId(clientContext.getSessionID());
			
			TestCaseStatusResponse response = clientContext.getProtoRpcConnection().execServerBlocking.getTestCaseStatus(
					  								clientContext.getProtoRpcConnection().rpcController, request.build());
			checkCommunicationResponse(response);
			if (response.hasStatus()
					&& response.getStatus().getErrorCode() != StatusKind.OK) {
				throw serverError(
						"Error while retrieving execution job status", //$NON-NLS-1$
                                  response.getStatus());
			}
            
			// Results are keyed by the registry's job objects, or by the caller's own once a job has
			// left the registry, so callers can look them up with the same instances they hold.
			Map<Job, TestCaseStatus> tcStatusResult = new HashMap<Job, TestCaseStatus>();
            for (ExecutionServerMessages.TestCaseStatus tcStatus 
            		: response.getTestCaseStatusList() ) 
            {
            	ExecuteTestCaseJobImpl job = (ExecuteTestCaseJobImpl) JobRegistry.getInstance().getJob(tcStatus.getJobId());
            	// A finished job has left the registry; the caller's own job object stands in.
            	for (int i = 0; job == null && jobs != null && i < jobs.length; i++) {
            		if (jobs[i].getId().equals(tcStatus.getJobId()))
            			job = (ExecuteTestCaseJobImpl) jobs[i];
            	}
				TestCaseStatusImpl newStatus = new TestCaseStatusImpl(job,
						new TestCase(tcStatus.getTestcase().getModule(), tcStatus.getTestcase().getName() ) );
				newStatus.setEndTime(tcStatus.getEndTime());
				newStatus.setStartTime(tcStatus.getStartTime());

				// Maps the protobuf enum name onto the VerdictKind constant names by lowercasing,
				// for example PASS becomes "pass". Locale.ENGLISH keeps the mapping independent of
				// the default locale; a Turkish locale would turn "I" into a dotless "ı". An
				// unmatched name throws IllegalArgumentException, which is wrapped as a
				// communication error.
				newStatus.setVerdictKind(VerdictKind.valueOf(tcStatus.getVerdict().name().toLowerCase(Locale.ENGLISH)));
				newStatus.setVerdictReason(tcStatus.getVerdictReason());
				// The log file path is taken as reported by the server.
				newStatus.setLogFile(new File(tcStatus.getLogFile()));

				tcStatusResult.put(job, newStatus);
            }
			return tcStatusResult;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw failure("Communication error", e); //$NON-NLS-1$
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws IOException
	 *             if unable to clear based on information in the protocol.
	 */
	@Override
	public void clearLog() throws IOException {
		checkConnection();
		try {
            ClearLogRequest.Builder request 
            	= ClearLogRequest.newBuilder();
			request.setSessionId(clientContext.getSessionID());
			
			Status response = clientContext.getProtoRpcConnection().execServerBlocking.clearLog(
					clientContext.getProtoRpcConnection().rpcController, request.build() );
			checkCommunicationResponse(response);
			if (response.getErrorCode() != StatusKind.OK) {
				throw serverError("Error while deleting test execution log",response); //$NON-NLS-1$

			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw failure("Communication error", e); //$NON-NLS-1$
		}
	}

	/**
	 * Copy everything from in to out; at the end the input (or its current
	 * zip entry) is closed and the output is flushed.
	 * 
	 * @param in
	 *            input stream to copy from
	 * @param out
	 *            output stream to copy to
	 * 
	 * @throws IOException
	 *             if an I/O error occured
	 */
	void copy(InputStream in, OutputStream out) throws IOException {
		// Streams that already buffer or filter are used as they are, to avoid stacking a second
		// buffer.
		if (!(in instanceof BufferedInputStream)
				&& !(in instanceof ByteArrayInputStream)
				&& !(in instanceof FilterInputStream)
				&& !(in instanceof ZipInputStream))
			in = new BufferedInputStream(in);
		try {
			if (!(out instanceof BufferedOutputStream)
					&& !(out instanceof ZipOutputStream)
					&& !(out instanceof FilterOutputStream))
				out = new BufferedOutputStream(out);
			// The data moves in 4096-byte chunks.
			byte[] buf = new byte[4096];
			int len;
			// read returns -1 only at end of stream. A zero-length read keeps the loop running.
			while ((len = in.read(buf)) >= 0) {
				out.write(buf, 0, len);
			}
		} finally {
			// A ZipInputStream only has its current entry closed, so the caller can continue with
			// the next entry. Other inputs are closed.
			try {
				if (in instanceof ZipInputStream)
					((ZipInputStream) in).closeEntry();
				else
					in.close();
			} catch (Throwable t) {
			}
			// The output is flushed but never closed; the caller owns it. Flushing also pushes out
			// any BufferedOutputStream wrapper added above. Errors from close and flush are
			// swallowed so they cannot hide an exception from the copy loop.
			try {
				out.flush();
			} catch (Throwable t) {
			}
			/*
			 * Note: we cannot call close() on ZipOutputStream, as this would
			 * close the entry as well, which is likely to produce an error if
			 * called more than once.
			 */
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws IOException
	 *             if unable to save based on information in the protocol.
	 */
	@Override
	public void saveLog(File file) throws IOException {
		checkConnection();
		try {
            // The absolute local path is sent along with the request.
            String absoluteFilePath = file.getAbsolutePath();
            SaveLogRequest.Builder request 
            	= SaveLogRequest.newBuilder();
			request.setFilename(absoluteFilePath);
			request.setSessionId(clientContext.getSessionID());

			SaveLogResponse response = clientContext.getProtoRpcConnection().execServerBlocking
					.saveLog(clientContext.getProtoRpcConnection().rpcController, request.build());
			checkCommunicationResponse(response);
			if (response.hasStatus()
					&& response.getStatus().getErrorCode() != StatusKind.OK) {
				throw serverError(
						"Error while saving test execution log", //$NON-NLS-1$
                                  response.getStatus());
			}
			// Test if zip content is small enough to be sent in below message
			if (!response.getOversize()) {
				// Save file getting from server
				FileOutputStream out = new FileOutputStream(file);
				try {
					// The inline zip content is written to the local file, creating or truncating
					// it.
					copy(response.getContent().newInput(), out);
				} finally {
					try {
						out.close();
					} catch (Exception e) {
						// Ignore this exception: OK if not written
						// No way of handling anyway
					}
				}
			} else {
				// Oversize logs do not fit in the response and are delivered separately;
				// clientContext waits for them to be written to file.
				clientContext.waitForLog(file);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw failure("Communication error", e); //$NON-NLS-1$
		}
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @throws IOException
	 *             if unable to shutdown based on information in the protocol.
	 */
	@Override
	public void shutdownServer(boolean force) throws IOException,
			AuthenticationException {
		// Unlike the other calls, this does not throw when disconnected; it does nothing.
		if(!clientContext.isConnected())
			return;
		try {
            ShutdownRequest.Builder request 
            	= ShutdownRequest.newBuilder();
			request.setForce(force);
			request.setSessionId(clientContext.getSessionID());
			Status response = clientContext.getProtoRpcConnection().execServerBlocking.shutdownServer(
													clientContext.getProtoRpcConnection().rpcController, request.build());
			checkCommunicationResponse(response);
			if (response.getErrorCode() != StatusKind.OK) {
				throw serverError("Error while shutting down server", //$NON-NLS-1$
						response);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw failure("Communication error", e); //$NON-NLS-1$
		}
	}


	/**
	 * Creates an exception that is thrown if client internal errors occur.
	 * While the exception is not fatal to the server/client application, the
	 * operation could not be completed successfully.
	 * 
	 * @param message
	 *            error message
	 * 
	 * @return IOException representing exception
	 */
	protected IOException failure(String message) {
		return failure(message, null);
	}

	/**
	 * Creates an exception that is thrown if client internal errors occur.
	 * While the exception is not fatal to the server/client application, the
	 * operation could not be completed successfully.
	 * 
	 * @param message
	 *            error message
	 * @param e
	 *            cause
	 * 
	 * @return IOException representing exception
	 */
	protected IOException failure(String message, Throwable e) {
		// A ServiceException means the RPC layer itself failed, so the client is marked
		// disconnected. Every later call that starts with checkConnection then fails at once with
		// "No connection with server" until connect succeeds again. Server-reported errors
		// (serverError) and failures without a cause leave the connected flag untouched.
		if (e instanceof ServiceException) {
			clientContext.setConnected(false);
		}
		// The message has the form "<message>: <cause message>", for example "Communication error:
		// Connection dropped". Without a cause the text after the colon is empty.
		return new IOException(MessageFormat.format("{0}: {1}", message, e != null ? e.getMessage() : ""), e); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Creates an exception that is thrown if the server reports an error.
	 * 
	 * @param message
	 *            error message
	 * @param status
	 *            error status that was received from the server
	 * 
	 * @return IOException representing exception
	 */
	protected IOException serverError(String message, Status status) {
		// The message has the form "<message>: server reported <code>: <text>". No cause is
		// attached and the connected flag is not changed.
		return new IOException(
				MessageFormat
						.format("{0}: server reported {1}: {2}", message, status.getErrorCode(), //$NON-NLS-1$
								status.getErrorMessage()));
	}

	private void checkCommunicationResponse(Object response)
			throws IOException {
		// A null response is reported with a ServiceException cause, so failure() also marks the
		// client disconnected in this case.
		if (response == null) {
			throw failure(
					"Communication failed", //$NON-NLS-1$
					new ServiceException(
							"Connection dropped")); //$NON-NLS-1$
		}
		// This assumes a ProtoRpcConnection is set, which holds only between a successful
		// connection setup and disconnect.
		ChannelRpcController rpcController = clientContext
				.getProtoRpcConnection().rpcController;
		// All calls on one connection share a single ChannelRpcController, so a failure flag left
		// set here would make every later call look failed too.
		if (rpcController.failed()) {
			SocketRpcProtos.ErrorReason errorReason = rpcController.errorReason();
			String errorText = rpcController.errorText();
			// Reason and text are read before reset because reset returns the controller to its
			// initial state and clears them. After this, the next call on the connection starts
			// with a clean controller.
			rpcController.reset();
			throw failure(String
					.format(
							"Communication failed %s : %s", //$NON-NLS-1$
							errorReason, errorText));
		}
	}

	@Override
	public IProjectManager getProjectManager() {
		// This throws IllegalStateException rather than IOException when not connected, so
		// deleteProject fails the same way.
		if (!clientContext.isConnected()) {
			throw new IllegalStateException(
					"Client not connected"); //$NON-NLS-1$
		}
		return projectManager;
	}

	@Override
	public String publishProject(URI sourceURI, String projectName,
			int flags, ExecutorRequirements executorRequirements) throws IOException {
		return getProjectManager().publishProject(projectName, new File(sourceURI), flags);
	}

	@Override
	public void deleteProject(String projectName) throws IOException {
		getProjectManager().deleteProject(projectName);
	}

	@Override
	public ExecuteCampaignJob enqueueCamapign(String projectName,
			String clfPath, ExecutorRequirements executorRequirements)
			throws IOException, AuthenticationException {
		checkConnection();
		try {
			String sessionId = clientContext.getSessionID();
            EnqueueCampaignExecutionRequest.Builder request 
            	= EnqueueCampaignExecutionRequest.newBuilder();
			request.setSessionId(sessionId);
			request.setProjectName(projectName);
			request.setClfPath(clfPath);
			// The executor requirements are converted to their protocol form.
			request.setRequirements(Proto.toProto(executorRequirements));

			JobResponse response = clientContext.getProtoRpcConnection().execServerBlocking
							.enqueueCampaignExecution(clientContext.getProtoRpcConnection().rpcController,
								request.build());

			checkCommunicationResponse(response);
			if (response.hasStatus()
					&& response.getStatus().getErrorCode() != StatusKind.OK) {
				throw serverError(
						MessageFormat
								.format("Error while enqueueing campaign execution \"{0}\" from project \"{1}\"", //$NON-NLS-1$
												clfPath, 
												projectName),
										response.getStatus());
			}

			String jobId = response.getJobId();
			if (jobId == null) {
				return null;
			}
			// The campaign job is created without a parent job.
			TestCampaign campaign = new TestCampaign(projectName,clfPath);
            ExecuteCampaignJobImpl job = new ExecuteCampaignJobImpl(jobId,
					sessionId, campaign, null);
			// Jobs start as WAITING on the client side.
			job.setStatus(JobStatus.WAITING);
			return job;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw failure("Communication error", e); //$NON-NLS-1$
		}
	}

	/**
	 * Loads a test suite from a loader file on the execution server,
	 * optionally within the given project.
	 * 
	 * @return the test executable output stream, or null if none is provided
	 * 
	 * @throws IOException
	 *             if unable to load based on information in the protocol.
	 */
	public InputStream loadTestSuiteFromFile0(String project, String clfPath)
			throws IOException {
		checkConnection();
		try {
			// Campaign status and the TE listener from an earlier load are dropped before the
			// request, even if this load then fails.
			cleanup();
			LoadTestSuiteFromFileRequest.Builder request 
				= LoadTestSuiteFromFileRequest.newBuilder();
			if(project != null)
				request.setProject(project);
			request.setLoaderFile(clfPath);
			request.setSessionId(clientContext.getSessionID());
			
			LoadTestSuiteResponse response = clientContext.getProtoRpcConnection().execServerBlocking
						.loadTestSuiteFromFile(clientContext.getProtoRpcConnection().rpcController,
												request.build());
			checkCommunicationResponse(response);
			if (response.getStatus().getErrorCode() != StatusKind.OK) {
				throw serverError(
						MessageFormat.format(
								"Error while loading test suite from file {0}", //$NON-NLS-1$
										clfPath),
										response.getStatus());
			}
			
			// A live main log is only attached if the server offers a service ID for it.
			if( response.hasLiveLogServiceId() ) {
				clientContext.connectToRemoteMainLog(response.getLiveLogServiceId());
			}

			// TE output arrives on its own channel, whose number the server picks. Without one,
			// the listener stays null and the method returns null.
			if( response.hasTeOutputServiceId() ) {
				ClientChannelDispatcher connectionDispatcher = clientContext.getConnectionDispatcher();
				Channel channel = connectionDispatcher.connectToChannel( response.getTeOutputServiceId() );
				this.teStreamListener = TEStreamListener.connect(channel);
			} else {
			    this.teStreamListener = null;
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw failure("Communication error", e); //$NON-NLS-1$
		}
		// The stream belongs to the listener created by this load. The next load or unload closes
		// that listener.
		return teStreamListener != null ? teStreamListener.getInputStream() : null;
	}

	private void cleanup() {
		clientContext.cleanupCampaignStatus();
		shutdownTEListener();
	}

	/**
	 * Loads a test suite from the given loader file content, optionally
	 * within the given project.
	 * 
	 * @return the test executable output stream, or null if none is provided
	 * 
	 * @throws IllegalArgumentException
	 *             if clfContent is null or empty.
	 * @throws IOException
	 *             if unable to load based on information in the protocol.
	 */
	public InputStream loadTestSuiteFromString0(String project, String clfContent) throws IOException {
		// Content that is only whitespace counts as empty.
		if (clfContent == null || clfContent.trim().length() == 0) {
			throw new IllegalArgumentException(
					"CLF content must not be null or empty");
		}
		try {
			// cleanup runs before the request for the same reason as in loadTestSuiteFromFile0.
			cleanup();
			LoadTestSuiteFromStringRequest.Builder request 
				= LoadTestSuiteFromStringRequest.newBuilder();
			if(project != null) request.setProject(project);
			request.setContent(clfContent);
			request.setSessionId(clientContext.getSessionID());
			LoadTestSuiteResponse response = clientContext.getProtoRpcConnection().execServerBlocking
						.loadTestSuiteFromString(clientContext.getProtoRpcConnection().rpcController,
								request.build());
			checkCommunicationResponse(response);
			if (response.getStatus().getErrorCode() != StatusKind.OK) {
				throw serverError(
						MessageFormat.format(
								"Error while loading test suite \nLoader content:\n{0}", //$NON-NLS-1$
										clfContent), response.getStatus());
			}
			if( response.hasLiveLogServiceId() ) {
				clientContext.connectToRemoteMainLog(response.getLiveLogServiceId());
			}

			if( response.hasTeOutputServiceId() ) {
				ClientChannelDispatcher connectionDispatcher = clientContext.getConnectionDispatcher();
				Channel channel = connectionDispatcher.connectToChannel( response.getTeOutputServiceId() );
				this.teStreamListener = TEStreamListener.connect(channel);
			} else {
			    this.teStreamListener = null;
			}
			
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw failure("Communication error", e); //$NON-NLS-1$
		}
		
		return this.teStreamListener != null ? this.teStreamListener.getInputStream() : null;
	}

	@Override
	public void unloadTestSuite(String project) throws IOException {
		checkConnection();
		try {
			UnloadTestSuiteRequest.Builder request 
				= UnloadTestSuiteRequest.newBuilder();
			request.setProject(project);
			request.setSessionId(clientContext.getSessionID());
			
			Status status = clientContext.getProtoRpcConnection().execServerBlocking
								.unloadTestSuite(clientContext.getProtoRpcConnection().rpcController, 
												request.build());
			checkCommunicationResponse(status);
			if (status.getErrorCode() != StatusKind.OK) {
				throw serverError(MessageFormat
						.format("Error while unloading test suite:\n{0}", project), status); //$NON-NLS-1$
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw failure("Communication error", e); //$NON-NLS-1$
		} finally{
			// The main log and the TE listener are released even when the server call fails or
			// reports an error.
			clientContext.cleanupMainLog(true);
			cleanup();
		}
	}

	/**
	 * Setting the field to null makes repeated calls no-ops.
	 */
	private void shutdownTEListener() {
        if( teStreamListener != null ) {
            teStreamListener.close();
            teStreamListener = null;
        }
	}

	@Override
	public void setTestAdapterConfiguration(
			ITestAdapterConfiguration testAdapterConfiguration)
			throws IOException {
		if (testAdapterConfiguration == null) {
			throw new IllegalArgumentException(
					"CLF content must not be null or empty");
		}
		checkConnection();
		try {
			SetTestAdapterConfigurationRequest.Builder request 
				= SetTestAdapterConfigurationRequest.newBuilder();
			request.setSessionId(clientContext.getSessionID());

			request.setAdapterClass(testAdapterConfiguration.getAdapterClass());
			String adapterJar = testAdapterConfiguration.getAdapterJar();
			// Protobuf builder setters reject null, so optional fields are only set when a value
			// is present.
			if(adapterJar != null) {
				request.setAdapterJar(adapterJar);
			}
			String adapterDescription = testAdapterConfiguration.getAdapterDescription();
			if(adapterDescription != null) {
				request.setAdapterDescription(adapterDescription);
			}
			IPluginConfiguration pluginConfiguration = testAdapterConfiguration.getPluginConfiguration();
			if(pluginConfiguration != null) {
				// The plugin configuration is sent as its encoded bytes.
				request.setPluginConfiguration(ByteString.copyFrom(pluginConfiguration.encode()));
			}
			Status response = clientContext.getProtoRpcConnection().execServerBlocking
					.setTestAdapterConfiguration(clientContext.getProtoRpcConnection().rpcController, 
							request.build() );
			checkCommunicationResponse(response);
			if (response.getErrorCode() != StatusKind.OK) {
				throw serverError(MessageFormat.format(
						"Error while setting test adapter configuration:\n{0}", //$NON-NLS-1$
						testAdapterConfiguration), response);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw failure("Communication error", e); //$NON-NLS-1$
		}
	}

	@Override
	public void reloadTestSystem(boolean reloadModules) throws IOException {
		checkConnection();
		try {
			ReloadTestSystemRequest.Builder request 
				= ReloadTestSystemRequest.newBuilder();
			request.setSessionId(clientContext.getSessionID());

			request.setReloadModules(reloadModules);
			Status response = clientContext.getProtoRpcConnection().execServerBlocking
					.reloadTestSystem(clientContext.getProtoRpcConnection().rpcController, 
							request.build() );
			checkCommunicationResponse(response);
			if (response.getErrorCode() != StatusKind.OK) {
				throw serverError(
						"Error while reloading test system", //$NON-NLS-1$
						response);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw failure("Communication error", e); //$NON-NLS-1$
		}
	}

	@Override
	public void enableLogging(boolean enabled, int[] logEvents2Disable) throws IOException {
		checkConnection();
		try {
			EnableLoggingRequest.Builder request 
				= EnableLoggingRequest.newBuilder();
			request.setSessionId(clientContext.getSessionID());

			request.setEnabled(enabled);
			// logEvents2Disable must not be null. A null array throws NullPointerException here,
			// which is reported as a communication error.
			for(int i = 0; i < logEvents2Disable.length; i++) {
				request.addEventsToDisable(logEvents2Disable[i]);
			}
			Status response = clientContext.getProtoRpcConnection().execServerBlocking
					.enableLogging(clientContext.getProtoRpcConnection().rpcController, 
							request.build() );
			checkCommunicationResponse(response);
			if (response.getErrorCode() != StatusKind.OK) {
				throw serverError(
						"Error while reloading test system", //$NON-NLS-1$
						response);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw failure("Communication error", e); //$NON-NLS-1$
		}
	}

	/**
	 * Stores the result of saving the log to filename and wakes up those waiting for it.
	 */
	public void setSaveLogResult(String filename, SaveResult saveResult) {
		clientContext.setSaveLogResult(filename, saveResult);
	}

	@Override
	public ILogModelView getMainLogModel() {
		return clientContext.getMainLogModel();
	}

	/**
	 * Only the local flag is checked; no round trip is made. The flag is cleared on RPC-level
	 * failures.
	 */
	private void checkConnection() throws IOException {
		if(!clientContext.isConnected())
			throw new IOException("No connection with server");
	}

	public boolean isConnected() {
		return clientContext.isConnected();
	}

	public boolean isReachable(String host, int port) throws IOException {
		ClientContext.ProtoRpcConnection con = new ClientContext.ProtoRpcConnection();
		// The probe borrows the shared context; a connected client gets its own connection back.
		ClientChannelDispatcher clientDispatcher = clientContext.getConnectionDispatcher();
		ClientContext.ProtoRpcConnection clientConnection = clientContext.getProtoRpcConnection();
		// The probe uses a full connection and version check but no authentication, followed by a
		// checkConnection round trip.
		try {
			ClientChannelDispatcher connectionDispatcher = new SocketClientConnectionDispatcher(
					InetAddress.getByName(host), port);
			clientContext.setConnectionDispatcher(connectionDispatcher);

			// Connect to the server (channel 1 carries the execution requests)
			ExecutionRequestHandlerServiceImpl executionRequestHandlerImpl = new ExecutionRequestHandlerServiceImpl(
					clientContext, new ClientHandler(new EmptyExecutionHandler()));
			con.channel = connectionDispatcher
					.connectToChannel(IServiceIds.EXECUTION_SERVICE_ID);
			con.rpcController = new ChannelRpcController();
			con.callbackServer = new FullDuplexProtobufRPC<ExecutionRequestHandlerService.BlockingInterface, ExecutionService.BlockingInterface>(
					con.channel, executionRequestHandlerImpl,
					ExecutionRequestHandlerService.BlockingInterface.class,
					ExecutionService.BlockingInterface.class);
			con.execServerBlocking = con.callbackServer.getCallbackInterface();
			con.callbackServer.start();
			clientContext.setProtoRpcConnection(con);

			projectManager = new RemoteProjectManager(clientContext);
			
			//get the execution servers version
			ExecutionServer.VersionRequest request
				= ExecutionServer.VersionRequest.newBuilder().build();
			VersionResponse versionResponse = 
					con.execServerBlocking.version(con.rpcController, request);
			checkCommunicationResponse(versionResponse);

			//check protocol version
			if(versionResponse.getMajorVersion() != SERVER_MAJOR_VERSION) {
				throw failure(MessageFormat.format(
						"Incompatible protocol version: expected major version {0}, execution server version {1}.{2}.{3} for TTworkbench {4}", //$NON-NLS-1$
						SERVER_MAJOR_VERSION,
						versionResponse.getMajorVersion(), 
						versionResponse.getMinorVersion(),
						versionResponse.getBuildNumber(),
						versionResponse.getTtworkbenchVersion() ));
			}
			CheckConnectionRequest.Builder checkConnectionRequest 
				= CheckConnectionRequest.newBuilder();
			Status status = clientContext.getProtoRpcConnection().execServerBlocking
					.checkConnection(clientContext.getProtoRpcConnection().rpcController, checkConnectionRequest.build());
			checkCommunicationResponse(status);
			if (status.getErrorCode() != StatusKind.OK) {
				throw serverError(
						"Error while checking connection to server " + host + " port " + port, status);
			}
		} catch (Exception e) {
			// IOExceptions are rethrown unchanged; anything else is wrapped as a communication
			// error.
			if( e instanceof IOException ) throw (IOException)e;
			throw failure("Communication error", e); //$NON-NLS-1$
		} finally {
			// clean up: close possibly open callback server and channel
			if (con.callbackServer != null)
				con.callbackServer.shutdown();
			// The finally block closes the probe's callback server and channel on success as well
			// as on failure.
			if (con.channel != null)
				con.channel.close();
			clientContext.setConnectionDispatcher(clientDispatcher);
			clientContext.setProtoRpcConnection(clientConnection);
		} 
		// An unreachable server is reported by an exception; this method never returns false.
		return true;
	}

	@Override
	public IExecutionAttributes getAttributes() {
		return new IExecutionAttributes() {
			
			@Override
			public String getName() {
				// The map is read at call time, so after disconnect every lookup returns null.
				return serverAttributes.get("name");
			}
			
			@Override
			public int getMinorVersion() {
				return SERVER_MINOR_VERSION;
			}
			
			@Override
			public int getMajorVersion() {
				// Fixed values matching the major version that connect requires, independent of
				// what the server reported.
				return SERVER_MAJOR_VERSION;
			}
			
			@Override
			public String getAttribute(String attribute) {
				return serverAttributes.get(attribute);
			}
			
			@Override
			public Set<String> getAttributeNames() {
				// This returns the key set of the map current at the time of the call.
				return serverAttributes.keySet();
			}
		};
	}
}
