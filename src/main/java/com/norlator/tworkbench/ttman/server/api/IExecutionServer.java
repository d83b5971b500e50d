package com.norlator.tworkbench.ttman.server.api;

import com.norlator.ttthree.logging.ILogModelView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This interface combines and extends the execution interfaces for use
 * locally. It allows to set up the test environment, e.g., by adding/removing test
 * suites, adding/removing/configuring/replacing the test adapter, and 
 * setting system under test configurations. Further, test control modules and 
 * test cases can be executed.
 * 
 * <p>This interface is implemented by remote as well as local server instances.
 */
public interface IExecutionServer extends IExecutionBase {

  /**
   * Clients connect to the server on 10279; 10280, one above, is the client default. Keep them
   * distinct when changing either.
   */
  public static final int DEFAULT_SERVER_PORT_NUMBER = 10279;
  public static final int DEFAULT_CLIENT_PORT_NUMBER = 10280;
  /**
   * The admin port is separate from the execution ports above.
   */
  public static final int DEFAULT_SERVER_ADMIN_PORT_NUMBER = 8080;
  /**
   * Default admin password; all code relying on the default shares this constant.
   */
  public static final String DEFAULT_SERVER_ADMIN_PASSWORD = "admin";

  /**
   * Starts the server at the given port listening on TCP connections.
   * @param port port for client connections
   * @param credentials login for connection from any client, can be <code>null</code>.
   * @param statusHandler execution status listener
   * @throws IOException
   */
  @Deprecated
  public void startServer(int port, Credentials credentials,
      IExecutionHandler statusHandler) throws IOException;

  /**
   * Loads the given test suite without replacing all previously loaded TPs, CFs and SAs.
   * @param testsuite test suite tttpj file
   * @throws IOException if the test suite cannot be loaded
   */
  @Deprecated
  public void loadTestSuiteFromFile(File testsuite) throws IOException;
  
  /**
   * Loads the given test suite without replacing all previously loaded TPs, CFs and SAs.
   * @param testsuiteFilename test suite tttpj file without directory path 
   * 
   * @param testsuiteFilePath directory path to test suite tttpj file
   * 
   * @throws IOException if the test suite cannot be loaded
   * 
   * @return InputStream which loaded its resource from @param testsuiteFilePath
   */
  public InputStream loadTestSuiteFromFile(String testsuiteFilename, String testsuiteFilePath) throws IOException;
  
  /**
   * Loads the given test suite without replacing all previously loaded TPs, CFs and SAs.
   * @param testsuitePath test suite tttpj filename without directory path
   * @param testsuiteAsString content of test suite tttpj file
   * @throws IOException if the test suite cannot be loaded
   */
  public InputStream loadTestSuiteFromString(String testsuitePath, String testsuiteAsString) throws IOException;
  
  /**
   * Unloads test suite without removing all previously loaded TPs, CFs and SAs.
   * @param testsuitePath test suite file name in the given project
   */
  public void unloadTestSuite(String testsuitePath) throws IOException;

  /**
   * List the currently available test cases in the system.
   * @return a field of test cases with module and test case names
   */
  public Set<TestCase> listAvailableTestCases()
      throws IOException, AuthenticationException;

  /**
   * List the currently available test control modules in the system.
   * @return a field of test control module names
   */
  public Set<String> listAvailableTestControlModules()
      throws IOException, AuthenticationException;

  /**
   * @param module
   *            test control module name
   * @throws IOException if an communication error (invalid server, wrong port...) occurred
   * @throws AuthenticationException if server requires authentication, but the given credentials are wrong
   */
  public ExecuteControlJob executeControl(String module) throws IOException;
  /**
   * @param module
   *            test case module name
   * @param testcase
   *            test case name
   * @param parameters test case parameters
   * @throws IOException if an communication error (invalid server, wrong port...) occurred
   * @throws AuthenticationException if server requires authentication, but the given credentials are wrong
   */
  public ExecuteTestCaseJob executeTestCase(String module, String testcase,
      List<Parameter> parameters) throws IOException;
  /**
   * Retrieves the status of the given jobs.
   * @param executeJobIds Job object for which the status is requested
   * @return a map which contains an entry for all requested Job IDs.
   * @throws IOException if an communication error (invalid server, wrong port...) occurred
   */
  @Deprecated
  public Map<Job, TestCaseStatus> getTestCaseStatus(Job... executeJobIds)
      throws IOException;
  
  /**
   * Clear the log on the server side.
   */
  void clearLog() throws IOException;
  
  /**
   * Saves the logging information to the file.
   * @param logFile logging information is stored here
   */
  void saveLog(File logFile) throws IOException;
  
  /**
   * @return the main log model
   */
  ILogModelView getMainLogModel();
}
