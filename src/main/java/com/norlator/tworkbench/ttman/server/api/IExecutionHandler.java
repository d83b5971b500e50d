package com.norlator.tworkbench.ttman.server.api;

import java.io.IOException;

/**
 * teRequest may return null to signal asynchronous handling, as DefaultHandler and
 * EmptyExecutionHandler do.
 */
public interface IExecutionHandler extends IExecutionListener {
  /**
   * Sends the encoded request to the TE framework. The TE framework will try to encode and
   * execute the request. Request execution must have no side-effects at TE side.
   * 
   * @param request  The test environment request. 
   *                 This request may have no side-effects at TE side. 
   * @return  The test environment response. <code>null</code> for asynchronous handling.
   * @throws IOException
   */
  public ITEResponse teRequest(ITERequest request) throws IOException;
}
