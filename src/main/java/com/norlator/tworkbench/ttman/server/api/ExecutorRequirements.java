/*
 * Lists the capabilities that an executor must offer to take on work.
 */
package com.norlator.tworkbench.ttman.server.api;

import java.util.Collections;
import java.util.List;

public class ExecutorRequirements {
	/**
	 * The constructor always replaces this empty list, so a null argument is returned as null.
	 */
	private List<ExecutorCapability> capabilities = Collections.emptyList();
	
	public ExecutorRequirements(List<ExecutorCapability> capabilities) {
	  this.capabilities = capabilities;
	}
	public List<ExecutorCapability> getCapabilities() {
		return capabilities;
	}
}
