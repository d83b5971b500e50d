/*
 * Test verdicts, each with a fixed integer from 0 to 5. toString appends the integer, so fail
 * prints as "fail (3)".
 */
package com.norlator.tworkbench.ttman.server.api;

public enum VerdictKind {
	none(0), pass(1), inconc(2), fail(3), error(4), userError(5);

	private final int value;

	private VerdictKind(int value) {
		this.value = value;
	}

	public final String getString() {
		return this.name();
	}

	public String toString() {
		return name() + " (" + value + ")";
	}

	public int getInt() {
		return value;
	}
}
