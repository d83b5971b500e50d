/*
 * Forwards every execution lifecycle callback unchanged to the wrapped handler, and rebuilds log
 * files that arrive as numbered packets by writing each packet to an output stream kept per
 * filename. A file is opened by packet 0, stays in the map while packets arrive, and is closed and
 * removed after the last packet or on an error, with the outcome reported to the remote execution
 * client as a save result.
 */
package com.norlator.tworkbench.ttman.server.impl.client;

import com.norlator.tworkbench.ttman.server.api.IExecutionHandler;
import com.norlator.tworkbench.ttman.server.api.IExecutionLogFileHandler;
import com.norlator.tworkbench.ttman.server.api.ITERequest;
import com.norlator.tworkbench.ttman.server.api.ITEResponse;
import com.norlator.tworkbench.ttman.server.api.Job;
import com.norlator.tworkbench.ttman.server.api.Parameter;
import com.norlator.tworkbench.ttman.server.api.TestCase;
import com.norlator.tworkbench.ttman.server.api.TestCaseStatus;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogFileHandler implements IExecutionLogFileHandler {

  private final IExecutionHandler        handler;
  private final RemoteExecutionClient remoteExecutionClient;

  public LogFileHandler(IExecutionHandler handler, RemoteExecutionClient remoteExecutionClient) {
    this.handler = handler;
    this.remoteExecutionClient = remoteExecutionClient;
  }

  @Override
  public void testCaseStarted(Job job, TestCase testcase, List<Parameter> parameters) throws IOException {
    handler.testCaseStarted(job, testcase, parameters);
  }

  @Override
  public void testCaseFinished(Job job, TestCase testcase, TestCaseStatus status, List<Parameter> parameters)
      throws IOException {
    handler.testCaseFinished(job, testcase, status, parameters);
  }

  @Override
  public void controlStarted(Job job, String module) throws IOException {
    handler.controlStarted(job, module);
  }

  @Override
  public void controlFinished(Job job, String module, List<TestCaseStatus> status) throws IOException {
    handler.controlFinished(job, module, status);
  }

  @Override
  public ITEResponse teRequest(ITERequest request) throws IOException {
    return handler.teRequest(request);
  }

  @Override
  public void serverShutdown() throws IOException {
    handler.serverShutdown();
  }

  /**
   * Holds the streams that are open between packets, keyed by filename.
   */
  private Map<String, FileOutputStream> fileMap = new HashMap<String, FileOutputStream>();

  @Override
  public void saveLogPacket(String filename, int packetId, boolean hasNext, byte[] content, String errorMessage) {
    FileOutputStream fOut = fileMap.get(filename);
    // Only packet 0 may open a file. If opening fails at packet 0, no stream is stored, so packets
    // 1, 2 and so on for that name find none and are dropped without another report.
    if (fOut == null && packetId == 0) {
      try {
        fOut = new FileOutputStream(filename);
      } catch (FileNotFoundException e) {
        remoteExecutionClient.setSaveLogResult(filename, new SaveResult(e));
      }
    }
    if (fOut == null) {
      // opening failed or no open stream for this file
      return;
    }
    // A sender error closes and reports the file before any content from this packet is written.
    if (errorMessage != null) {
      handleError(filename, new SaveResult(new Exception(errorMessage)), fOut);
      return;
    }

    // Stores the stream for the following packets. Putting a stream that is already stored does no
    // harm.
    fileMap.put(filename, fOut);
    try {
      fOut.write(content);
    } catch (IOException e) {
      handleError(filename, new SaveResult(e), fOut);
      return;
    }

    // On the last packet a failed close is ignored, and success is still reported.
    if (!hasNext) {
      try {
        fOut.close();
      } catch (IOException e) {}
      fileMap.remove(filename);
      remoteExecutionClient.setSaveLogResult(filename, new SaveResult());
    }
  }

  /**
   * Removing the entry means a later packet 0 with the same name starts a new file.
   */
  private void handleError(String filename, SaveResult saveResult, FileOutputStream fOut) {
    try {
      fOut.close();
    } catch (IOException e) {
      // we don't care
    }
    fileMap.remove(filename);

    remoteExecutionClient.setSaveLogResult(filename, saveResult);
  }

}
