/*
 * Answer to a test environment request: a status plus a result encoded under a named encoding.
 */
package com.norlator.tworkbench.ttman.server.api;

public interface ITEResponse {
  public Status getStatus();
  public String getEncoding();
  public byte[] getEncodedResult();
}
