/*
 * Immutable pair of a verdict kind and its reason. toString gives, for example, "fail (3)
 * (timeout)", and a null reason prints as null.
 */
package com.norlator.tworkbench.ttman.server.api;

public class Verdict {
	private final VerdictKind kind;
	private final String reason;

	public Verdict(VerdictKind kind, String reason) {
		this.kind = kind;
		this.reason = reason;
	}

	public VerdictKind getKind() {
		return kind;
	}

	public String getReason() {
		return reason;
	}

	@Override
	public String toString() {
		return kind + " (" + reason + ")";
	}
}
