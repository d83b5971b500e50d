package com.norlator.tworkbench.ttman.server.api;

/**
 * Types to distinguish between different server modes.
 */
public enum ExecutionServerMode
{
  /** The server that executes a single test case or a control module. */
  TC_EXECUTION,
  
  /** The server that executes a campaign. */
  CAMPAIGN_EXECUTION;
}
