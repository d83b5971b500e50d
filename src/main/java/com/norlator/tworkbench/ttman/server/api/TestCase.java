package com.norlator.tworkbench.ttman.server.api;

/**
 * A test case, named by its module and its name. Two test cases are equal when both match.
 */
public class TestCase {
	private final String module;
	private final String name;

	public TestCase(String module, String name) {
		this.module = module;
		this.name = name;
	}

	public String getModule() {
		return module;
	}

	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(module, name);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TestCase))
			return false;
		TestCase other = (TestCase) obj;
		return java.util.Objects.equals(module, other.module) && java.util.Objects.equals(name, other.name);
	}

	@Override
	public String toString() {
		return module + "." + name;
	}
}
