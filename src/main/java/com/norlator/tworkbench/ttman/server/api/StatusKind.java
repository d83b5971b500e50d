/*
 * Lists the three outcomes a status can report: success, error, cancellation.
 */
package com.norlator.tworkbench.ttman.server.api;

public enum StatusKind {
	OK,
	ERROR,
	CANCELLED;
}
