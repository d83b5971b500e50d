/*
 * Carries one piece of a named file's content together with a packet number, a flag saying whether
 * more follow, an optional error message and a server-initiated flag. It is a plain mutable bean
 * whose getters return exactly what the setters stored.
 */
package com.norlator.tworkbench.ttman.server.api;

public class LogPacket {
  /**
   * Shared zero-length default, so getContent returns a non-null array unless setContent is given
   * null.
   */
  private static final byte[] EMPTY_PACKET = new byte[0];
	private String filename = null;
	private int packetId = 0;
	private boolean hasNext = false;
	private byte[] content = EMPTY_PACKET;
	private String errorMessage = null;
	private boolean serverInitiated = false; 
	
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public void setPacketId(int packetId) {
		this.packetId = packetId;
	}
	public void setHasNext(boolean hasNext) {
		this.hasNext = hasNext;
	}
	public void setContent(byte[] content) {
		this.content = content;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public void setServerInitiated(boolean serverInitiated) {
		this.serverInitiated = serverInitiated;
	}
	public String getFilename() {
		return filename;
	}
	public int getPacketId() {
		return packetId;
	}
	public boolean isHasNext() {
		return hasNext;
	}
	public byte[] getContent() {
		return content;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public boolean isServerInitiated() {
		return serverInitiated;
	}
}
