/*
 * Wraps a single capability name, which is set in the constructor and has no setter.
 */
package com.norlator.tworkbench.ttman.server.api;

public class ExecutorCapability {
	private String name;

	public ExecutorCapability(String name) {
		this.name = name;
	}

	public String getName() {
		return name;

	}
}
