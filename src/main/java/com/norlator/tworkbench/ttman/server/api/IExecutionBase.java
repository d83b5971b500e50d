package com.norlator.tworkbench.ttman.server.api;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the core execution interface. It allows to set the up the test environment,
 * e.g., by adding/removing test suites, adding/removing/configuring/replacing the test
 * adapter, and setting system under test configurations. Further, test control modules
 * and test cases may be executed.
 * 
 * <p>This interface is implemented by <code>IExecutionServer</code> and
 * <code>ICampaignExecution</code> instances.
 */
public interface IExecutionBase {
  /**
   * Option bits for publishProject. Each takes its own bit so they combine with | and test with &,
   * e.g. OVERRIDE | SYNC = 5.
   */
  public final static int OVERRIDE = 1;
  /**
   * Value 2; a new option must take the next free bit, 1 << 3, or it will overlap an existing one.
   */
  public final static int AVOID_NAME_CLASH = 1 << 1;
  /**
   * Value 4; checking with (options & SYNC) != 0 stays correct when other bits are set.
   */
  public final static int SYNC = 1 << 2;

  /** 
   * Establishes a connection to a test execution server.
   * @param host The host machine where the execution server is running.
   * @param port The port the server listens to.
   * @param credentials The credential used for the login to the remote server, can be <code>null</code>. 
   * @param executionHandler The execution handler for this location.
   * @throws IOException if an communication error (invalid host, wrong port...) occurred.
   * @throws AuthenticationException if the server requires authentication,
   *         but no credentials are provided or they are invalid.
   */
  public void connect(String host, int port,
      Credentials credentials, IExecutionHandler executionHandler)
          throws IOException, AuthenticationException;

  /**
   * Disconnects from a remote server.
   * @throws IOException
   */
  public void disconnect() throws IOException;

  /**
   * Closes the client connection and shuts down the server.
   * 
   * @param force  If <code>true</code>, the currently running execution job will be
   *               interrupted. If <code>false</code>, the client call will block until
   *               the job has finished.
   *  
   * @throws IOException
   * @throws AuthenticationException
   */
  public void shutdownServer(boolean force) throws IOException, AuthenticationException;

  /**
   * @return A list of execution jobs. This may include finished and running jobs.
   *
   * @throws IOException
   * @throws AuthenticationException if the server requires authentication,
   *         but no credentials are provided or they are invalid.
   */
  public List<Job> listExecutionJobs() throws IOException, AuthenticationException;
  
  /**
   * Stops execution job and deletes if finished 
   * @param jobs a list of jobs
   * @throws IOException if an communication error (invalid server, wrong port...) occurred
   * @throws AuthenticationException if server requires authentication, but the given credentials are wrong
   */
  public void stopExecution(Job... jobs) throws IOException;
  
  /**
   * Stops all execution jobs and deletes finished ones, i.e., all test case execution,
   * all control module execution, and all campaign execution jobs are stopped.
   * @throws IOException if an communication error (invalid server, wrong port...) occurred
   * @throws AuthenticationException if server requires authentication, but the given credentials are wrong
   */
  public void stopExecution() throws IOException;

  /**
   * Uploads a new project TGZ file to the execution server. This project is immediately
   * loaded to the test execution system.
   * @param project a URI for testcase project (in TGZ format).
   * @param projectKey 
   * 	if <code>null</code> string, then key is assigned to the <code>options</code>.
   * 	Otherwise, a new project is mapped to repository with that key.
   * @param options Options on how to put the project.
   * 	{@link #OVERRIDE}: if project exists the it is overridden, otherwise
   *  ignored; in contrast: deletes and reupload <br />
   * @param requirements which requirements a potential executor must fulfill
   * @return the (current) project key that can be later used as an <code>id</code>
   * @throws IOException if an communication error (invalid server, wrong port...) occurred
   * @throws AuthenticationException if server requires authentication, but the given credentials are wrong
   */
  @Deprecated
  public String publishProject(URI project, String projectKey, int options, ExecutorRequirements requirements) throws IOException;
  /**
   * Offers publishProject and deleteProject in place of the deprecated methods of the same names
   * here.
   */
  public IProjectManager getProjectManager();

  /**
   * Deletes a project from the execution server. This removes all test suites and unloads
   * the test adapter, if they belong to that project.
   * @param name name of the project
   * @throws IOException if an communication error (invalid server, wrong port...) occurred
   * @throws AuthenticationException if server requires authentication, but the given credentials are wrong
   */
  @Deprecated
  public void deleteProject(String name) throws IOException;
  
  /**
   * Sets the module parameters.
   * @param itemsets  The parameter list.
   * @throws IOException if an communication error (invalid server, wrong port...) occurred
   * @throws AuthenticationException if server requires authentication, but the given credentials are wrong
   */
  public void setModuleParameters(Set<Parameter> itemsets) throws IOException;

  /**
   * Sets the environment variables.
   * @param variables  The environment variables.
   * @param persistent if <code>true</code>, variables are set for the whole session. If
   *        <code>false</code>, variables are set for one test case/control module execution
   *        and removed afterwards.
   * @throws IOException if an communication error (invalid server, wrong port...) occurred
   * @throws AuthenticationException if server requires authentication, but the given credentials are wrong
   */
  public void setEnvironmentVariables(Map<String, String> variables, boolean persistent)
      throws IOException;

  /**
   * Sets the JVM arguments.
   * @param variables  The JVM arguments.
   * @throws IOException if an communication error (invalid server, wrong port...) occurred
   * @throws AuthenticationException if server requires authentication, but the given credentials are wrong
   */
  @Deprecated
  public void setJVMArguments(Map<String, String> variables)
      throws IOException;
  
  /**
   * Sets the JVM arguments.
   * OPTIONAL: depending on the implementation
   *
   * @param variables the JVM arguments
   * @throws IOException if an communication error (invalid server, wrong port...) occurred
   * @throws AuthenticationException if server requires authentication, but the given credentials are wrong
   */
  public void setJVMArguments(String... variables)
      throws IOException;

  /**
   * Adds/Removes/Replaces test adapter. WARNING: The test execution engine
   * (reference) needs to be configured by the underlying framework!
   * 
   * @param configuration test adapter configuration
   * @throws IOException if an communication error (invalid server, wrong port...) occurred
   * @throws AuthenticationException if server requires authentication, but the given credentials are wrong
   */
  public void setTestAdapterConfiguration(ITestAdapterConfiguration configuration)
      throws IOException;

  /**
   * Reloads the test system and restarts all adapters. This cancels and deletes all
   * running executions.
   * 
   * @param removeTestSuites  If <code>true</code>, loaded test suites are removed. If
   *                          <code>false</code>, loaded test suites are reloaded after
   *                          the adapters were restarted.
   * @throws IOException if an communication error (invalid server, wrong port...) occurred
   * @throws AuthenticationException if server requires authentication, but the given credentials are wrong
   */
  public void reloadTestSystem(boolean removeTestSuites) throws IOException;

  /**
   * Enables execution log for a specific category of events.
   * OPTIONAL: depending on the implementation
   * 
   * @param flag if <code>true</code>, then specified category is logged, or, otherwise.
   * @param kinds represents what kind of category/ies is/are to be set.
   * @throws IOException if an communication error (invalid server, wrong port...) occurred
   * @throws AuthenticationException if server requires authentication, but the given credentials are wrong
   */
  public void enableLogging(boolean flag, int[] kinds) throws IOException;

  /**
   * @return a complete list of attributes
   */
  public IExecutionAttributes getAttributes();
}
