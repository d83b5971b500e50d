package com.norlator.tworkbench.ttman.server.impl.client.sync;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.text.MessageFormat;

/**
 * required static method that are used inside the client and server sync
 * 
 */
public class SyncUtil implements SyncConstants {

	/**
	 * throws an IOException if not one of the specified tags has been received,
	 * otherwise returns the tag.
	 * 
	 * @param in
	 * @param expect
	 * @return the received tag
	 * @throws IOException
	 */
	public static int checkTag(CodedInputStream in, int... expect) throws IOException {
		// The wire-type bits of the tag are dropped; the caller must read the value with the
		// matching read method.
		int tag = WireFormat.getTagFieldNumber(in.readRawVarint32());
		for (int t : expect) {
			if (tag == t)
				return tag;
		}
		throw new IOException(MessageFormat.format("Received tag {0} but expected {1}", tag, list2str(expect)));
	}

	private static String list2str(int[] expect) {
		StringBuilder sb = new StringBuilder();
		for (int i : expect) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(i);
		}
		return sb.toString();
	}

	/**
	 * Flushed at once because the peer is blocked reading for this status.
	 */
	public static void writeError(final CodedOutputStream out) throws IOException {
		out.writeBool(TAG_ERROR, true);
		out.flush();
	}

	public static void writeOK(final CodedOutputStream out) throws IOException {
		out.writeBool(TAG_OK, true);
		out.flush();
	}

	/**
	 * Send our protocol version, check the version of the other party and
	 * exchange OK messages. Used on both the client and the server side.
	 * 
	 * @param in
	 *            CodedInputStream
	 * @param out
	 *            CodedOutputStream
	 * @param their
	 *            description of the other party, used in error messages
	 * @throws IOException
	 */
	public static void handshake(final CodedInputStream in, final CodedOutputStream out, String their)
			throws IOException {
		// compare our version with their version
		out.writeInt32(TAG_VERSION, PROTOCOL_VERSION);
		// Flushed before reading, so neither side waits on a version the other has not sent.
		out.flush();
		SyncUtil.checkTag(in, TAG_VERSION);
		int version = in.readInt32();
		if (version != PROTOCOL_VERSION) {
			// The peer is told before this side fails; it then fails at its TAG_OK check because
			// TAG_ERROR arrives instead.
			SyncUtil.writeError(out);
			throw new IOException(MessageFormat
					.format("Unsupported {0} protocol version {1} expecting {2}. Make sure you updated the TTman client libraries.",
							their, version, PROTOCOL_VERSION));
		} else {
			SyncUtil.writeOK(out);
		}
		// Both ends send their status before reading the peer's, so this exchange cannot deadlock.
		SyncUtil.checkTag(in, TAG_OK);
		if (!in.readBool()) {
			throw new IOException("Handshake not accepted");
		}
	}

}
