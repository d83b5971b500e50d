/*
 * Holds the outcome of one RPC call over a channel. setFailed marks the call failed and keeps its
 * text, and the two-argument form also keeps an ErrorReason. reset clears all three fields so the
 * same controller can serve a following call. Cancelling is refused: startCancel and
 * notifyOnCancel throw UnsupportedOperationException, and isCanceled always answers false.
 */
package com.norlator.tworkbench.ttman.server.impl.rpc.proto;

import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;
import com.googlecode.protobuf.socketrpc.SocketRpcProtos.ErrorReason;

/**
 * Records the failure of one call on a channel: its text and reason. Cancelling is not supported.
 */
public class ChannelRpcController implements RpcController {
	private boolean failed;
	private String errorText;
	private ErrorReason errorReason;

	@Override
	public void reset() {
		failed = false;
		errorText = null;
		errorReason = null;
	}

	@Override
	public boolean failed() {
		return failed;
	}

	@Override
	public String errorText() {
		return errorText;
	}

	public ErrorReason errorReason() {
		return errorReason;
	}

	@Override
	public void setFailed(String reason) {
		failed = true;
		errorText = reason;
	}

	public void setFailed(String reason, ErrorReason errorReason) {
		// Goes through the one-argument form so failed and errorText are set the same way on both
		// paths.
		setFailed(reason);
		this.errorReason = errorReason;
	}

	@Override
	public void startCancel() {
		throw new UnsupportedOperationException("Cannot cancel a call on a channel");
	}

	@Override
	public boolean isCanceled() {
		return false;
	}

	@Override
	public void notifyOnCancel(RpcCallback<Object> callback) {
		throw new UnsupportedOperationException("Cannot cancel a call on a channel");
	}
}
