/*
 * Distinguishes the three job kinds; JobRegistry.getOrCreate builds a different placeholder type
 * for each kind.
 */
package com.norlator.tworkbench.ttman.server.api;

public enum JobKind {
  CAMPAIGN,
  TESTCASE,
  CONTROL
}
