/*
 * Pairs a StatusKind with a message; ITEResponse returns one of these with each encoded result.
 */
package com.norlator.tworkbench.ttman.server.api;

public interface Status {
  public StatusKind getKind();
  public String getMessage();
}
