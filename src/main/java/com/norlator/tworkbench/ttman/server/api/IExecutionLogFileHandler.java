package com.norlator.tworkbench.ttman.server.api;

import java.io.IOException;

/**
 * Callback interface for clients
 */
public interface IExecutionLogFileHandler extends IExecutionHandler {

	/**
	 * This method is called when an execution job of the server assembles a
	 * log file. The whole log file is transferred in packages and this method
	 * could then be used to reassemble the packages.
	 * 
	 * @param filename
	 *            the name of the assembled log file
	 * @param packetId
	 *            the package number
	 * @param hasNext
	 *            indicates if more packages follow this one
	 * @param content
	 *            the binary data of the log file
	 * @param errorMessage
	 *            the server's error for this transfer, or null
	 * @throws IOException
	 *             in case of communication problems
	 */
	public void saveLogPacket(String filename, int packetId,
			boolean hasNext, byte[] content, String errorMessage)
			throws IOException;

}
