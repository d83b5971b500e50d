/*
 * Holds two shared integer constants, one for the execution service and one named DYNAMIC_ID.
 */
package com.norlator.tworkbench.ttman.server.api;

public interface IServiceIds {
  public static final int EXECUTION_SERVICE_ID    = 1; 
  public static final int DYNAMIC_ID = 1000;
}
