/*
 * Runs protobuf RPC in both directions over one Channel. A reader thread parses framed messages
 * and passes incoming requests to a single-thread executor, which calls the local BlockingService
 * and writes back a response. Meanwhile, caller threads use the callback stub to send a request
 * and block until the reader thread delivers the matching response. Each frame is a varint type
 * (100 request, 200 response) followed by a length-delimited socketrpc message, and a raw 255 byte
 * is a keep-alive. Writes share rpcLock so frames never interleave, and only one outgoing call is
 * in flight at a time, its state held in shared fields.
 */
package com.norlator.tworkbench.ttman.server.impl.rpc.proto;

import com.google.protobuf.BlockingRpcChannel;
import com.google.protobuf.BlockingService;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors.MethodDescriptor;
import com.google.protobuf.Descriptors.ServiceDescriptor;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Message.Builder;
import com.google.protobuf.RpcController;
import com.google.protobuf.ServiceException;
import com.googlecode.protobuf.socketrpc.SocketRpcProtos.ErrorReason;
import com.googlecode.protobuf.socketrpc.SocketRpcProtos.Request;
import com.googlecode.protobuf.socketrpc.SocketRpcProtos.Response;
import com.norlator.tworkbench.ttman.server.api.channel.Channel;
import com.norlator.tworkbench.ttman.server.impl.connection.SocketChannel;
import com.norlator.util.SystemProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.text.MessageFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ServiceInterface is the local implementation's type and CallbackInterface the peer's, whose stub
 * getCallbackInterface returns.
 */
public class FullDuplexProtobufRPC<ServiceInterface, CallbackInterface> {

	/**
	 * Frame type codes written as varints, where 200 takes two bytes (0xC8 0x01); the keep-alive
	 * is written as the single raw byte 255, which matches neither varint's first byte (0x64 or
	 * 0xC8).
	 */
	protected static final int MESSAGE_REQUEST = 100;
	protected static final int MESSAGE_RESPONSE = 200;
	protected static final int MESSAGE_KEEPALIVE = 255;

	protected static Logger logger = LoggerFactory
			.getLogger(FullDuplexProtobufRPC.class);

	protected Channel channel;

	private final String serviceName;

	private ServerThread serverThread;

	private final Class<CallbackInterface> clientInterfaceClass;
	private final CallbackInterface callbackInterface;

	private final BlockingService service;

	/**
	 * Guards the in-flight call state and also serializes every write to the channel output
	 * stream.
	 */
	protected Lock rpcLock = new ReentrantLock();

	/**
	 * Signalled when rpcCallbackResponse is set, by processResponse or by handleDroppedConnection.
	 */
	protected Condition rpcCallbackResponseReceived = rpcLock
			.newCondition();
	
	/**
	 * Signalled whenever processingCallbackRequest flips, to wake callers queued for the single
	 * outgoing-call slot.
	 */
	protected Condition processingCallbackRequestChanged = rpcLock
			.newCondition();
	
	/**
	 * rpcController, responsePrototype and rpcCallbackResponse describe the one outgoing call in
	 * flight; the caller thread sets them and the reader thread reads them in processResponse.
	 */
	private ChannelRpcController rpcController;

	private Message responsePrototype;

	private volatile Message rpcCallbackResponse;

	/**
	 * True while an outgoing call holds the slot, guarded by rpcLock; processResponse treats a
	 * response arriving while it is false as a protocol error.
	 */
	private boolean processingCallbackRequest = false;

	/**
	 * A single thread, so incoming requests run one at a time in arrival order, off the reader
	 * thread, which stays free to deliver the response to a callback the handler makes meanwhile.
	 */
	private ExecutorService requestExecutor = Executors
			.newSingleThreadExecutor();

	private boolean channelClosed = false;

	/**
	 * Sentinel compared by identity: marks a response with no payload, so the caller returns null
	 * rather than throwing.
	 */
	private static final Message NULL_MESSAGE = new DummyErrorMessage(null);

	/**
	 * Read once at class load from a property holding an Integer, in milliseconds; it is both the
	 * socket read timeout and the silence limit, and keep-alives go out at a fifth of it.
	 */
	protected static final long CONNECTION_TIMEOUT = ((Integer) SystemProperties.ttManServer_connectionTimeout
			.get()).intValue();

	/**
	 * One daemon thread shared by all instances, started when the class loads.
	 */
	protected static KeepAliveThread keepAliveThread = new KeepAliveThread();

	static {
		keepAliveThread.start();
	}

	private class ServerThread extends Thread {
		volatile boolean running = true;
		long lastMessageTime = 0;

		@Override
		public void run() {

			logger.info("Client connected to \"{}\" on channel \"{}\"", serviceName,
					channel);

			try {

				if (channel instanceof SocketChannel) {
					SocketChannel socketChannel = (SocketChannel) channel;
					// Reads then wake with SocketTimeoutException after CONNECTION_TIMEOUT ms of
					// no data, letting the loop check silence.
					socketChannel.getSocket().setSoTimeout((int)CONNECTION_TIMEOUT);
				}
				lastMessageTime = System.currentTimeMillis();
				
				InputStream in = channel.getInputStream();

				while (running) {

					try {

						// Any byte, keep-alive included, counts as activity for the silence check.
						int type = in.read();
						if (type == -1) {
							throw new IOException("Channel unexpectedly closed");
						}
						lastMessageTime = System.currentTimeMillis();
						if (type == MESSAGE_KEEPALIVE) {
							continue;
						}

						// Completes the varint whose first byte was already consumed; e.g. bytes
						// 0xC8 0x01 give 200.
						type = CodedInputStream.readRawVarint32(type, in);
						
						if (type == MESSAGE_REQUEST) {
							processRequest();
						} else if (type == MESSAGE_RESPONSE) {
							processResponse();
						} else {
							throw new IOException(
									"Unsupported message type " + type);
						}
					} catch (SocketTimeoutException e) {
						// With a 30000 ms timeout, e.g., a wake-up 20000 ms after the last byte
						// just loops, while at 30000 ms or more the rethrow ends the loop as a
						// dropped connection.
						long timeWithoutMessage = System.currentTimeMillis() - lastMessageTime;
						logger.debug("[{}-{}] No message for {} ms", serviceName, channel, timeWithoutMessage);
						if (timeWithoutMessage >= CONNECTION_TIMEOUT) {
							throw new SocketTimeoutException("No message for " + timeWithoutMessage + "ms");
						}
						
						
					}
				}

			} catch (IOException | InterruptedException e) {
				// running is false only after shutdown(), so the failure caused by closing the
				// channel there is not reported as a dropped connection.
				if (running) {
					handleDroppedConnection(e);
				}
				running = false;
			}

			logger.info("Dispatch for service \"{}\" channel \"{}\" done",
					serviceName, channel);
		}

		private void shutdown() {
			running = false;
			// running is cleared before closing so the reader's resulting read failure is treated
			// as a requested stop.
			channel.close();
			interrupt();
		}

	}

	/**
	 * Wakes a blocked caller with an error response so it throws ServiceException instead of
	 * waiting forever, stops keep-alives, and marks the channel closed so later calls fail at
	 * once. Signalling before setting the value works because both happen under rpcLock and the
	 * waiter rechecks only after reacquiring it.
	 */
	protected void handleDroppedConnection(Exception e) {
		logger.error("Error on service \"{}\" channel \"{}\"", serviceName, channel, e);
		keepAliveThread.unregister(this);
		rpcLock.lock();
		try {
			rpcCallbackResponseReceived.signalAll();
			rpcCallbackResponse = new DummyErrorMessage(
					new ServiceException("Connection exception", e));
		} finally {
			rpcLock.unlock();
		}
		channelClosed  = true;
		channel.close();
		
	}

	public FullDuplexProtobufRPC(Channel channel, 
			ServiceInterface protoBufService,
			Class<ServiceInterface> serviceInterfaceClass,
			Class<CallbackInterface> callbackInterfaceClass) {
		this.channel = channel;

		this.clientInterfaceClass = callbackInterfaceClass;

		BlockingRpcChannel rpcChannel = new BlockingRpcChannel() {

			@Override
			public Message callBlockingMethod(MethodDescriptor method,
					RpcController controller, Message request,
					Message responsePrototype) throws ServiceException {

				controller.reset();

				// Fail fast without touching the channel once it has been dropped or shut down.
				if (channelClosed) {
					throw new ServiceException("Channel \"" + FullDuplexProtobufRPC.this.channel
							+ "\" closed");
				}
				
				rpcLock.lock();
				try {
					
					// Waits for any other caller's call to finish, since the call's state lives in
					// shared fields.
					while (processingCallbackRequest) {
						processingCallbackRequestChanged.await();
					}
					
					processingCallbackRequest = true;
					processingCallbackRequestChanged.signalAll();
					
				} catch (InterruptedException e) {
					throw new ServiceException("Interrupted", e);
				} finally {
					rpcLock.unlock();
				}

				// Callers must pass a ChannelRpcController, or this cast fails.
				rpcController = (ChannelRpcController) controller;
				
				FullDuplexProtobufRPC.this.responsePrototype = responsePrototype;
				
				// Cleared before sending so the wait below sees only this call's response.
				rpcCallbackResponse = null;

				try {

					// Takes rpcLock itself for the write; a write failure or uninitialized request
					// surfaces as ServiceException with the controller marked failed, and the
					// finally below frees the slot.
					sendRpcRequest(method, FullDuplexProtobufRPC.this.rpcController, request,
							FullDuplexProtobufRPC.this.channel);

					rpcLock.lock();
					try {
						// Loops against spurious wake-ups; released by processResponse on the
						// reader thread or by handleDroppedConnection.
						while (rpcCallbackResponse == null) {
							rpcCallbackResponseReceived.await();
						}
					} finally {
						rpcLock.unlock();
					}

					if (channelClosed) {
						throw new ServiceException("Channel \"" + FullDuplexProtobufRPC.this.channel
								+ "\" closed");
					}

					// Real messages are returned, a DummyErrorMessage other than NULL_MESSAGE
					// carries the exception to throw, and NULL_MESSAGE falls through to return
					// null.
					if (!(rpcCallbackResponse instanceof DummyErrorMessage)) {
						return rpcCallbackResponse;
					}

					if (rpcCallbackResponse != NULL_MESSAGE) {
						throw ((DummyErrorMessage) rpcCallbackResponse).getException();
					}
				} catch (InterruptedException e) {
					throw new ServiceException("Interrupted", e);
				} finally {
					// Frees the slot on success or failure and wakes callers waiting for it.
					rpcLock.lock();
					try {
						processingCallbackRequest = false;
						processingCallbackRequestChanged.signalAll();
					} finally {
						rpcLock.unlock();
					}
				}

				return null;
			}
		};

		// Generated stub whose calls all go through rpcChannel above.
		callbackInterface = newBlockingStub(callbackInterfaceClass,
				rpcChannel);
		
		service = newReflectiveBlockingService(serviceInterfaceClass, protoBufService);
		// Full name of the local service; doBlockingRpc refuses requests naming any other service.
		serviceName = service.getDescriptorForType().getFullName();
	}

	@SuppressWarnings("unchecked")
	public CallbackInterface getCallbackInterface() {
		return callbackInterface;
	}

	private <T> T newBlockingStub(Class<T> interfaceClass,
			BlockingRpcChannel rpcChannel) {

		// Expects a nested interface whose enclosing class has a static
		// newBlockingStub(BlockingRpcChannel); on reflection failure it logs and returns null,
		// leaving getCallbackInterface null.
		Class<?> superclass = interfaceClass.getEnclosingClass();

		try {

			Method newBlockingStub = superclass.getMethod("newBlockingStub",
					BlockingRpcChannel.class);

			return (T) newBlockingStub.invoke(null, rpcChannel);
		} catch (NoSuchMethodException | SecurityException
				| IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {

			logger.error("Unable to initialize callback interface for \"{}\"",
					clientInterfaceClass, e);

		}

		return null;
	}
	
	/**
	 * Calls the static newReflectiveBlockingService of the interface's enclosing class. Logs and
	 * throws an IllegalArgumentException with the cause if reflection fails.
	 */
	private <T> BlockingService newReflectiveBlockingService(Class<T> interfaceClass, ServiceInterface serviceInterface) {

		Class<?> superclass = interfaceClass.getEnclosingClass();

		try {

			Method factoryMethod = superclass.getMethod("newReflectiveBlockingService", interfaceClass);

			return (BlockingService) factoryMethod.invoke(null, serviceInterface);
		} catch (NoSuchMethodException | SecurityException
			   | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {

			logger.error(	"Unable to initialize callback interface for \"{}\"",
							clientInterfaceClass, e);
			throw new IllegalArgumentException("Unable to initialize service for " + interfaceClass, e);
		}
	}

	/**
	 * Runs on the reader thread right after a response frame's type byte; reads the payload and
	 * hands it, or the error it raised, to the waiting caller.
	 */
	protected void processResponse() throws IOException {
		
		rpcLock.lock();
		try {
			// A response with no outgoing call in flight ends the reader loop as a dropped
			// connection.
			if (!processingCallbackRequest) {
				throw new IOException("Response received without request");
			}
		} finally {
			rpcLock.unlock();
		}

		// Also the value handed over when the response had no payload.
		Message localResponse = NULL_MESSAGE;
		
		try {

			Response rpcResponse = receiveRpcResponse(rpcController, channel);

			localResponse = handleRpcResponse(responsePrototype, rpcResponse,
					rpcController);
			
		} catch (ServiceException e) {
			localResponse = new DummyErrorMessage(e);
		} catch (Throwable t) {
			
			// Any other failure is wrapped too; an Error is rethrown only after the finally below
			// has woken the caller.
			localResponse = new DummyErrorMessage(new ServiceException(t));
			
			if (t instanceof Error) {
				throw (Error)t;
			}
			
		} finally {
			
			// ensure blocked RPC response thread ist signaled. This is important when an Exception happens above. 
			
			rpcLock.lock();
			try {
				
				rpcCallbackResponse = localResponse;
				rpcCallbackResponseReceived.signalAll();
				
			} finally {
				rpcLock.unlock();
			}

		}
	}

	/**
	 * Reads the request body on the reader thread so the stream stays in step, then runs it on
	 * requestExecutor; a malformed frame is answered with BAD_REQUEST_DATA right here.
	 */
	protected void processRequest() throws IOException, InterruptedException {

		InputStream in = channel.getInputStream();

		Request.Builder builder = Request.newBuilder();
		builder.mergeDelimitedFrom(in);
		
		if (!builder.isInitialized()) {
			sendResponse(handleError("Invalid request from client",
					ErrorReason.BAD_REQUEST_DATA, null));
			return;
		}

		final Request rpcRequest = builder.build();

		requestExecutor.submit(new Runnable() {
			@Override
			public void run() {

				try {
					forwardBlockingRpc(rpcRequest);
				} catch (IOException e) {
					// A failed write of the response drops the whole connection.
					handleDroppedConnection(e);
				} catch (InterruptedException e) {
					logger.error("Interrupted", e);
					Thread.currentThread().interrupt();
				}

			}
		});

	}

	/**
	 * Each request gets one response frame, either the result or an error built from RpcException,
	 * unless the channel is already closed.
	 */
	private void forwardBlockingRpc(Request rpcRequest) throws IOException,
			InterruptedException {
		try {
			Response rpcResponse = doBlockingRpc(rpcRequest);
			sendResponse(rpcResponse);
		} catch (RpcException e) {
			sendResponse(handleError(e.msg, e.errorReason, e.getCause()));
		}

	}

	static class RpcException extends Exception {
		private static final long serialVersionUID = 1L;

		public final ErrorReason errorReason;

		public final String msg;

		public RpcException(ErrorReason errorReason, String msg, Exception cause) {
			super(msg, cause);
			this.errorReason = errorReason;
			this.msg = msg;
		}
	}

	/**
	 * Execute the blocking RPC request
	 */
	protected Response doBlockingRpc(Request rpcRequest) throws RpcException,
			InterruptedException {

		// A wrong service name gets a SERVICE_NOT_FOUND response rather than an exception.
		if (!serviceName.equals(rpcRequest.getServiceName())) {
			String msg = MessageFormat
					.format("Expecting service \"{0}\" received request for service \"{1}\"",
							serviceName, rpcRequest.getServiceName());

			return handleError(msg, ErrorReason.SERVICE_NOT_FOUND, null);
		}

		MethodDescriptor method = getMethod(rpcRequest,
				service.getDescriptorForType());
		Message request = getRequestProto(rpcRequest,
				service.getRequestPrototype(method));

		ChannelRpcController socketController = new ChannelRpcController();

		try {

			Message response = service.callBlockingMethod(method,
					socketController, request);

			return createRpcResponse(response, socketController);

		} catch (ServiceException e) {
			// ServiceException from the method maps to RPC_FAILED and any RuntimeException to
			// RPC_ERROR; both reach the peer through forwardBlockingRpc.
			throw new RpcException(ErrorReason.RPC_FAILED, e.getMessage(), e);
		} catch (RuntimeException e) {
			throw new RpcException(ErrorReason.RPC_ERROR,
					"Error running method " + method.getFullName(), e);
		}
	}

	private MethodDescriptor getMethod(Request rpcRequest,
			ServiceDescriptor descriptor) throws RpcException {

		MethodDescriptor method = descriptor.findMethodByName(rpcRequest
				.getMethodName());
		if (method == null) {
			throw new RpcException(ErrorReason.METHOD_NOT_FOUND, String.format(
					"Could not find method %s in service %s",
					rpcRequest.getMethodName(), descriptor.getFullName()), null);
		}
		return method;
	}

	/**
	 * Decode the protobuf request according to the protobuf prototype
	 */
	private Message getRequestProto(Request rpcRequest,
			Message requestPrototype) throws RpcException {

		Builder builder;

		try {
			builder = requestPrototype.newBuilderForType().mergeFrom(
					rpcRequest.getRequestProto());

			// Missing required fields count as a bad request, just like an unparsable one.
			if (!builder.isInitialized()) {
				throw new RpcException(ErrorReason.BAD_REQUEST_PROTO,
						"Invalid request proto", null);
			}
		} catch (InvalidProtocolBufferException e) {
			throw new RpcException(ErrorReason.BAD_REQUEST_PROTO,
					"Invalid request proto", e);
		}

		return builder.build();
	}

	private Response createRpcResponse(Message response,
			ChannelRpcController socketController) {

		Response.Builder responseBuilder = Response.newBuilder();

		// null from the method becomes an RPC_ERROR response with no payload.
		if (response == null) {
			return handleError("Method returned null", ErrorReason.RPC_ERROR,
					null);
		}

		responseBuilder.setCallback(true).setResponseProto(
				response.toByteString());

		// A failed controller keeps the payload but adds error text with reason RPC_FAILED, so the
		// peer's handleRpcResponse throws.
		if (socketController.failed()) {
			responseBuilder.setError(socketController.errorText());
			responseBuilder.setErrorReason(ErrorReason.RPC_FAILED);
		}
		return responseBuilder.build();
	}

	/**
	 * Send a keep alive request
	 * @throws IOException
	 */
	protected void sendKeepAlive() throws IOException {
		
		// Holding rpcLock keeps the keep-alive byte from landing inside another thread's frame.
		rpcLock.lock();
		try {
			
			OutputStream out = channel.getOutputStream();
	
			out.write(MESSAGE_KEEPALIVE);
		} catch (IOException e) {
			
			// Drops the connection, which also unregisters it from the keep-alive thread, then
			// rethrows so that thread does not requeue it.
			handleDroppedConnection(e);
			throw e;
		} finally {
			rpcLock.unlock();
		}

	}
	
	private void sendResponse(Response rpcResponse) throws IOException {
	
		// After a drop or shutdown the response is discarded without error.
		if (channel.isClosed()) {
			return;
		}
		
		send(channel, MESSAGE_RESPONSE, rpcResponse);
	}

	private Response handleError(String msg, ErrorReason reason,
			Throwable cause) {
		// Only message and reason go into the response; the cause is not sent.
		return Response.newBuilder().setError(msg).setErrorReason(reason)
				.build();
	}

	public void start() {
		// Registered before the reader starts, and the first keep-alive is due at once.
		keepAliveThread.register(this);
		
		serverThread = new ServerThread();
		serverThread.start();
	}

	public void shutdown() {
		// Marks closed first so new calls fail fast, interrupts any running request handler, then
		// stops the reader; start() must have run, since serverThread is dereferenced.
		channelClosed = true;
		requestExecutor.shutdownNow();
		serverThread.shutdown();
		serverThread = null;
	}

	private void sendRpcRequest(MethodDescriptor method,
			ChannelRpcController socketController, Message request,
			Channel channel) throws ServiceException {

		if (!request.isInitialized()) {
			handleError(socketController, ErrorReason.INVALID_REQUEST_PROTO,
					"Request is uninitialized", null);
		}

		Request rpcRequest = Request.newBuilder()
				.setRequestProto(request.toByteString())
				.setServiceName(method.getService().getFullName())
				.setMethodName(method.getName()).build();
		try {

			send(channel, MESSAGE_REQUEST, rpcRequest);

		} catch (IOException e) {
			handleError(socketController, ErrorReason.IO_ERROR, String.format(
					"Error writing over connection %s", channel), e);
		}
	}

	private void send(Channel channel, int type, Message message)
			throws IOException {

		rpcLock.lock();
		try {

			// Frame layout is varint type, varint length, then message bytes, with the buffer
			// sized to the frame but capped at 4096; e.g. a 10-byte request needs 1 + 1 + 10 = 12
			// bytes.
			int serializedSize = message.getSerializedSize();

			int bufferSize = Math.min(
					4096,
					serializedSize
							+ CodedOutputStream.computeRawVarint32Size(serializedSize)
							+ CodedOutputStream.computeRawVarint32Size(type));

			CodedOutputStream codedOutput = CodedOutputStream.newInstance(
					channel.getOutputStream(), bufferSize);

			codedOutput.writeRawVarint32(type);
			codedOutput.writeRawVarint32(serializedSize);
			message.writeTo(codedOutput);
			// Flushed inside the lock so the whole frame is written before another thread can
			// write.
			codedOutput.flush();

		} finally {
			rpcLock.unlock();
		}
	}

	private Response receiveRpcResponse(
			ChannelRpcController socketController, Channel channel)
			throws ServiceException {

		try {

			InputStream in = channel.getInputStream();
			Response.Builder builder = Response.newBuilder();
			// Reads a varint length then that many bytes, the type having already been consumed by
			// the reader loop.
			builder.mergeDelimitedFrom(in);

			if (!builder.isInitialized()) {
				handleError(socketController, ErrorReason.BAD_RESPONSE_PROTO,
						"Bad response from server", null);
			}

			return builder.build();

		} catch (IOException e) {
			handleError(socketController, ErrorReason.IO_ERROR, String
					.format("Error reading over connection %s", channel), e);
		}

		return null;
	}

	private Message handleRpcResponse(Message responsePrototype,
			Response rpcResponse, ChannelRpcController socketController)
			throws ServiceException {

		// A peer-reported error marks the controller failed and throws with the peer's text, even
		// when a payload is present.
		if (rpcResponse.hasError()) {
			handleError(socketController, rpcResponse.getErrorReason(),
					rpcResponse.getError(), null);
		}

		// No payload maps to NULL_MESSAGE, which the caller turns into a null return.
		if (!rpcResponse.hasResponseProto()) {
			return NULL_MESSAGE;
		}

		try {

			Builder builder = responsePrototype.newBuilderForType().mergeFrom(
					rpcResponse.getResponseProto());

			if (!builder.isInitialized()) {
				handleError(socketController,
						ErrorReason.BAD_RESPONSE_PROTO,
						"Uninitialized RPC Response Proto", null);
			}

			return builder.build();

		} catch (InvalidProtocolBufferException e) {
			handleError(socketController,
					ErrorReason.BAD_RESPONSE_PROTO,
					"Response could be parsed as "
							+ responsePrototype.getClass().getName(), e);
		}

		return null;
	}

	private void handleError(ChannelRpcController socketController,
			ErrorReason reason, String msg, Exception e)
			throws ServiceException {
		// Always throws, which aborts the caller's current path.
		socketController.setFailed(msg, reason);
		throw new ServiceException(msg);
	}

}
