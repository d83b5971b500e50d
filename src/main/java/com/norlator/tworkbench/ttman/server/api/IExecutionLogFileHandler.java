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
	 * @param jobId
	 *            the id of the job
	 * @param packageNumber
	 *            the package number
	 * @param lastPackage
	 *            indicates if this is the last package to be transferred
	 * @param logFileBytes
	 *            the binary data of the log file
	 * @param logFileName
	 *            the name of the assembled log file
	 * @throws IOException
	 *             in case of communication problems
	 */
	public void saveLogPacket(String jobId, int packageNumber,
			boolean lastPackage, byte[] logFileBytes, String logFileName)
			throws IOException;

}
