package com.norlator.tworkbench.ttman.server.api;

import java.util.Set;

/**
 * This interface provides information about the test system as well as additional
 * attributes.
 */
public interface IExecutionAttributes {
	/**
	 * @return A string identifying the name of the test system.
	 */
	public String getName();

	/**
	 * @return The major version of the execution backend.
	 */
	public int getMajorVersion();

	/**
	 * @return The minor version of the execution backend.
	 */
	public int getMinorVersion();

	/**
	 * @param name  The attribute name. 
	 * @return The value of the requested attribute, or <code>null</code> if the attribute
	 *           does not exists.
	 */
	public String getAttribute(String name);
	
	/**
	 * @return A set of attribute names.
	 */
	public Set<String> getAttributeNames();
}
