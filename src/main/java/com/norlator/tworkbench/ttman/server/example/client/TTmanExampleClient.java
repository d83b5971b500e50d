/*
 * Runs one test case on a remote execution server from the command line and handles the server's
 * interactive requests while the case runs. main reads the arguments, creates a client that
 * listens on a local address, connects with credentials and an anonymous IExecutionHandler, then
 * sets JVM arguments, loads the CLF file and starts the test case as a job. It polls the job
 * status every two seconds until every reported job is FINISHED or CANCELLED, then saves the
 * execution log and disconnects. While the job runs, the handler prints progress callbacks and
 * answers requests. Some message prompts also make it send command lists over short-lived sockets
 * to a device helper.
 */
package com.norlator.tworkbench.ttman.server.example.client;

import com.norlator.tworkbench.ttman.server.api.AuthenticationException;
import com.norlator.tworkbench.ttman.server.api.Credentials;
import com.norlator.tworkbench.ttman.server.api.ExecutionServerFactory;
import com.norlator.tworkbench.ttman.server.api.IExecutionHandler;
import com.norlator.tworkbench.ttman.server.api.IExecutionServer;
import com.norlator.tworkbench.ttman.server.api.ITERequest;
import com.norlator.tworkbench.ttman.server.api.ITEResponse;
import com.norlator.tworkbench.ttman.server.api.Job;
import com.norlator.tworkbench.ttman.server.api.JobStatus;
import com.norlator.tworkbench.ttman.server.api.Parameter;
import com.norlator.tworkbench.ttman.server.api.TestCase;
import com.norlator.tworkbench.ttman.server.api.TestCaseStatus;
import com.norlator.tworkbench.ttman.server.impl.IntegerTEResponse;
import com.norlator.tworkbench.ttman.server.impl.StatusImpl;
import com.norlator.tworkbench.ttman.server.impl.TECancelRequest;
import com.norlator.tworkbench.ttman.server.impl.TEMessageRequest;
import com.norlator.tworkbench.ttman.server.impl.TEResponse;
import com.norlator.tworkbench.ttman.server.impl.TESelectionRequest;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Holds only the static entry point; all state lives in main's locals and the handler it creates.
 */
public class TTmanExampleClient {

	/**
	 * Exits with status -1 unless there are exactly 3, 5 or 7 arguments, because only those counts
	 * map onto the three usage forms printed below.
	 */
	public static void main(String[] args) {
		if (args.length != 3 && args.length != 5 && args.length != 7) {
			System.out
					.println("Usage1: TTmanExampleClient <CLF file> <testcaseModule> <testcaseName>");
			System.out
					.println("Usage2: TTmanExampleClient <host> <port> <CLF file> <testcaseModule> <testcaseName>");
			System.out
					.println("Usage3: TTmanExampleClient <host> <port> <local_address> <local_port> <CLF file> <testcaseModule> <testcaseName>");
			System.out
					.println(" Please note that quotes are required if the <CLF file> path contains spaces!");
			System.out
					.println(" e.g. \"C:\\Documents and Settings\\username\\my.clf\"");
			System.exit(-1);
		}
		// argIndex walks the arguments from left to right, and the optional pairs are consumed
		// first. With 5 arguments, args[0] and args[1] become host and port, and args[2..4] become
		// CLF, module and name. With 3 arguments, the CLF path is args[0].
		int argIndex = 0;
		String remoteHost = "localhost";
		int remotePort = IExecutionServer.DEFAULT_SERVER_PORT_NUMBER;
		if (args.length >= 5) {
			remoteHost = args[argIndex++];
			// The port strings are parsed before the try block, so a non-numeric port is not
			// handled by the catch clauses below.
			remotePort = Integer.parseInt(args[argIndex++]);
		}
		String localAddress = "localhost";
		int localPort = IExecutionServer.DEFAULT_CLIENT_PORT_NUMBER;
		if (args.length >= 7) {
			localAddress = args[argIndex++];
			localPort = Integer.parseInt(args[argIndex++]);
		}
		String clfAbsoluteFilePath = args[argIndex++];
		String testcaseModule = args[argIndex++];
		String testcaseName = args[argIndex++];

		// the CLF to be loaded
		File clfFile = new File(clfAbsoluteFilePath);
		// the log file for saving the execution log
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
		// The log name is the test case name plus the day-month-year of this run, so runs of the
		// same test case on the same day resolve to the same file name.
		String timestamp = sdf.format(new Date());
		File logFile = new File(testcaseName + "-" + timestamp + ".tlz");

		// put your authentication credentials here
		Credentials credentials = new Credentials("user", "password");
		// object for communicating with the execution server
		IExecutionServer client = null;
		// Reset to true on every poll and then ANDed with each job's final-state check, so it
		// stays true only if all jobs reported in that poll have ended.
		boolean executionDone = false;

		try {
			System.out.println(MessageFormat.format(
					"Client listens for responses on {0}:{1}", localAddress,
					localPort));
			// The client is created bound to the local address and port where the server sends its
			// responses and callbacks; the connect call below depends on it.
			client = new ExecutionServerFactory().createClient(InetAddress.getByName(localAddress), localPort);
			// connecting to the execution server
			System.out
					.println(MessageFormat
							.format("Client connects to the Execution Server running at {0}:{1}",
									remoteHost, remotePort));
			// Registers the handler together with the connection; the server invokes its callbacks
			// during execution, so it must be in place before any job is started.
			client.connect(remoteHost, remotePort, credentials,
					new IExecutionHandler() {

						@Override
						public void testCaseStarted(Job job,
								TestCase testcase, List<Parameter> parameters) {
							System.out
									.println(MessageFormat.format(
											"started test case {0}.{1}",
											testcase.getModule(),
											testcase.getName()));
						}

						@Override
						public void testCaseFinished(Job job,
								TestCase testcase, TestCaseStatus status,
								List<Parameter> parameters) {
							System.out
									.println(MessageFormat
											.format("finished test case {0}.{1} with verdict {2} reason {3}",
													testcase.getModule(),
													testcase.getName(), status
															.getVerdictKind()
															.name(), status
															.getVerdictReason()));
						}

						@Override
						public void controlStarted(Job job, String module) {
							System.out.println(MessageFormat.format(
									"started control of module {0}", module));
						}

						@Override
						public void controlFinished(Job job, String module,
								List<TestCaseStatus> status) {
							System.out.println(MessageFormat.format(
									"finished control of module {0}", module));
						}

						@Override
						public void serverShutdown() {
							System.out
									.println("execution server is shutting down");
						}

						@Override
						public ITEResponse teRequest(ITERequest request)
								throws IOException {
							// Each request kind leads to one result. Cancel and message are
							// answered with an OK TEResponse, selection is answered with an
							// IntegerTEResponse holding a button index, and any other kind throws
							// IOException.
							switch (request.getKind()) {
							case cancel:
								TECancelRequest cancelRequest = (TECancelRequest) request;
								// The SUT action ids are read but not used; the cancel is
								// acknowledged with OK whatever ids it names.
								cancelRequest.getSutActionIds();
								return new TEResponse(StatusImpl.OK, null, null);

							case message:
								String msg = ((TEMessageRequest) request).getMessage();

	                			// Concatenating with "" turns a null message into the text "null",
	                			// so the matches calls below never see null.
	                			String messageText = msg+ "" ;
	                			String prompt1 = "SET requires emergency call to accept Emergency Services Location Request";
	                			String prompt2 = "SET: release emergency call";
	                			String prompt3 = "check SET display";
	                			String prompt4 = "Notification display and the Verification prompt are removed";
	                			String prompt5 = "SET displays the notification an dprompts the user for verification";
	                			String prompt6 = "accept verification promt from emergency session";
	                			String prompt_7 = "SET stop Triggered Location session";
	                			String prompt_8 = "Please DON'T accept or reject the SUPL connection, wait till the internal SET timer expires";
	                			String prompt_9 = "Does the mobile correctly show the SUPL notification";
	                			String prompt_10 = "Please start SUPL session.";
	                			String prompt_11 = "Please start a new session at the SET";
	                			String prompt12 = "Start SI Area Event Triggered Session with event type: Entering with following parameters:";
	                			String prompt12_ = "Start SI Area Event Triggered Session with event type: Entering, including following parameters:";
	                			String prompt13 = "Start SI Area Event Triggered Session with event type: Inside, including following parameters:";
	                			String prompt14 = "Start SI Area Event Triggered Session with event type: Outside, including following parameters:";
	                			String prompt15 = "Start SI Area Event Triggered Session with event type: Leaving, including following parameters:";
	                			String prompt16 = "Stop the triggered location session from SET";
	                			String prompt17 = "Ensure that the correct position estimate value(s) for";
	                			String prompt18 = "Please confirm whether the correct position estimate value(s) for";

	                			String prompt19 = "Please restart the SET";
	                			String prompt = "Please Power-Down the SET, replace the 1st SIM card with the 2nd SIM card (MNC02) and Power-Up the SET again";
	                			// The device helper host comes from the system property
	                			// ttman.device.address, with a built-in default. Every device
	                			// command below opens a new connection to that host on port 9376.
	                			String serveraddress = System.getProperty("ttman.device.address", "10.237.164.39");

	                			// matches must cover the whole message, so the prompt is wrapped
	                			// in ".*" to find it anywhere. A "." in a prompt, as in prompt_10,
	                			// matches any character. ".*" does not cross line breaks, so a
	                			// prompt matches only when the message holds no line terminator.
	                			if (messageText.matches(".*" + prompt19 + ".*"))
	                			{
	                				// Sends one serialized ArrayList<String> per connection. Its
	                				// first element is the count of the entries that follow: "2"
	                				// here for the executable and "reboot". The socket is closed
	                				// in finally even when the write fails, and the IOException
	                				// then leaves teRequest.
	                				Socket client = new Socket(serveraddress, 9376);
	                				try {
	                					ArrayList<String> command = new ArrayList<String>();
	                					command.add(0, "2");
	                					command.add(1, "\"C://Android//adb.exe\"");
	                					command.add(2, "\"reboot\"");
	                					// send the command list to the server
	                					ObjectOutputStream oos = new ObjectOutputStream(client.getOutputStream());
	                					oos.writeObject(command);
	                				} finally {
	                					client.close();
	                				}
	                			}

	                			// This check is independent of the restart check above, so a
	                			// single message can trigger both command sequences.
	                			if (messageText.matches(".*" + prompt_10 + ".*") ||
	                			messageText.matches(".*" + prompt_11 + ".*") || messageText.matches(".*"+ prompt12 + ".*") || messageText.matches(".*"+ prompt12_ + ".*") || messageText.matches(".*"+ prompt13 + ".*") || messageText.matches(".*"+ prompt14 + ".*")||(messageText.matches(".*"+ prompt15 + ".*")))
	                			{
	                				 // push the test apk to the device
	                				 // and launch it locally on the device
	                				Socket push = new Socket(serveraddress, 9376);
		                			// The push list has count "4" followed by the executable, the
		                			// verb, the local file and the device target directory.
		                			try {
		                				ArrayList<String> command = new ArrayList<String>();
		                				command.add(0, "4");
		                				command.add(1, "\"C://Android//adb.exe\"");
		                				command.add(2, "\"push\"");
		                				command.add(3, "\"C://Android//GPS_Test.apk\"");
		                				command.add(4, "\\system\\app");

		                				ObjectOutputStream oos = new ObjectOutputStream(push.getOutputStream());
		                				oos.writeObject(command);
		                			} finally {
		                				push.close();
		                			}

		                			// The start command runs only after the push connection has
		                			// been closed, so the commands go out one per connection in a
		                			// fixed order.
		                			Socket start = new Socket(serveraddress, 9376);
		                			try {
		                				ArrayList<String> command = new ArrayList<String>();
		                				command.add(0, "3");
		                				command.add(1, "\"C://Android//adb.exe\"");
		                				command.add(2, "\"shell\"");
		                					command.add(3, "\"am start -n com.intel.gps.test/.Localization --es function startLocalization\"");
		                					 System.out.println("Start APK!! ");
		                				ObjectOutputStream oos = new ObjectOutputStream(start.getOutputStream());
		                				oos.writeObject(command);
		                			} finally {
		                				start.close();
		                			}

		                			// Only the "start a new session" prompt also sends the two
		                			// reset broadcasts. They are sent after the start command and
		                			// before the GPS deactivate and activate pair.
		                			if (messageText.matches(".*"+ prompt_11 + ".*")){

		                			Socket rAdata = new Socket(serveraddress, 9376);
		                			try {
		                				ArrayList<String> command = new ArrayList<String>();
		                				command.add(0, "3");
		                				command.add(1, "\"C://Android//adb.exe\"");
		                				command.add(2, "\"shell\"");
		                				command.add(3, "\"am broadcast -a intel.intent.action.LOCALIZATION --es function resetAllAData\"");
		                				 System.out.println("Reset data ");
		                				ObjectOutputStream oos = new ObjectOutputStream(rAdata.getOutputStream());
		                				oos.writeObject(command);
		                			} finally {
										rAdata.close();
		                			}

		                			Socket rephemeris = new Socket(serveraddress, 9376);
		                			try {
		                				ArrayList<String> command = new ArrayList<String>();
		                				command.add(0, "3");
		                				command.add(1, "\"C://Android//adb.exe\"");
		                				command.add(2, "\"shell\"");
		                				command.add(3, "\"am broadcast -a intel.intent.action.LOCALIZATION --es function resetEphemeris\"");
		                				 System.out.println("Reset Ephemeris ");
		                				ObjectOutputStream oos = new ObjectOutputStream(rephemeris.getOutputStream());
		                				oos.writeObject(command);
		                			} finally {
		                				rephemeris.close();
		                			}
		                			}
									// Sent for every matching start prompt. It deactivates GPS
									// with gps 0 before the next command activates it with gps 1
									// and a time of 1000.
									Socket unregisterGPS = new Socket(serveraddress, 9376);
		                			try {
		                				ArrayList<String> command = new ArrayList<String>();
		                				command.add(0, "3");
		                				command.add(1, "\"C://Android//adb.exe\"");
		                				command.add(2, "\"shell\"");
		                				// stop the GPS intent running in the background
		                				command.add(3, "\"am broadcast -a intel.intent.action.LOCALIZATION --es function ActivateGPS --ei gps 0\"");
		                				 System.out.println("Unregister APK!! ");
		                				ObjectOutputStream oos = new ObjectOutputStream(unregisterGPS.getOutputStream());
		                				oos.writeObject(command);
		                			} finally {
										unregisterGPS.close();
									}

									// Last of the sequence: the activation goes out after the
									// deactivation, so GPS is re-registered once the batch ends.
									Socket registerGPS = new Socket(serveraddress, 9376);
		                			try {
		                				ArrayList<String> command = new ArrayList<String>();
		                				command.add(0, "3");
		                				command.add(1, "\"C://Android//adb.exe\"");
		                				command.add(2, "\"shell\"");

		                				command.add(3, "\"am broadcast -a intel.intent.action.LOCALIZATION --es function ActivateGPS --ei gps 1 --ei time  1000\"");
		                				 System.out.println("register APK!! ");
		                				ObjectOutputStream oos = new ObjectOutputStream(registerGPS.getOutputStream());
		                				oos.writeObject(command);
		                			} finally {
										registerGPS.close();
									}
								}

	                			// prompt17, prompt18 and prompt contain parentheses and are therefore quoted.
	                			// Unquoted, the parentheses would form a group matching only what is inside them,
	                			// not the literal text. Only messages that match one of these
	                			// prompts are printed, but every message is answered OK below.
	                			if (messageText.matches(".*" + prompt1 + ".*") || messageText.matches(".*" + prompt2 + ".*") || 
		                			messageText.matches(".*"+ prompt3 + ".*") || (messageText.matches(".*"+ prompt4 + ".*")) ||
		                		( messageText.matches(".*"+ prompt5 + ".*")) || messageText.matches(".*"+ prompt6 + ".*") || messageText.matches(".*"+ prompt_7 + ".*") || messageText.matches(".*"+ prompt_8 + ".*") 
		                		|| messageText.matches(".*"+ prompt_9 + ".*")|| messageText.matches(".*"+ prompt16 + ".*") || messageText.matches(".*"+ Pattern.quote(prompt) + ".*") ||
		                		(messageText.matches(".*"+ Pattern.quote(prompt17) + ".*")) || (messageText.matches(".*"+ Pattern.quote(prompt18) + ".*")))
	                			{
			                		 System.out.println(MessageFormat
				                			.format("Question asked by test execution: \"{0}\"", msg));
	                			}

								// Every message request gets the same OK response whether or not
								// it matched a prompt or triggered device commands.
								return new TEResponse(StatusImpl.OK, null, null);

							case selection:
								// The request is cast to TESelectionRequest three times; this is
								// valid because the kind is selection.
								String desc = ((TESelectionRequest) request).getDescription();
								String title = ((TESelectionRequest) request).getTitle();
								String[] buttonLabels = ((TESelectionRequest) request).getButtonLabels();
								int n = 0;
								System.out.println(MessageFormat.format(
										"Question asked by test execution: \"{0}\"",
										desc));
								// n numbers the labels from 0 in the order they are printed, which
								// is the same index the IntegerTEResponse answer uses.
								for (String label : buttonLabels) {
									System.out.println(MessageFormat.format(
											"Label#:  \"{0}\" \n The label is: \"{1}\"", n++,
											label));
								}
								System.out.println(MessageFormat.format(
										"Window title: \"{0}\"", title));
								// answer with a randomly chosen button
								int button = (int) (buttonLabels.length * Math.random());
								// button lies in 0..length-1. With 3 labels a random value below 1.0
								// gives 0, 1 or 2. With no labels button is 0.
								System.out.println(button);
								// The chosen index goes back as the answer; with no labels, 0 is
								// returned even though no button exists.
								return new IntegerTEResponse(button);
							default:
								// Thrown out of teRequest for any request kind other than cancel,
								// message or selection.
								throw new IOException(
										"Action not implemented in TTmanExampleClient");
							}
						}
					});
			// passing "additional" JVM arguments to the execution server
			Map<String, String> jvmArguments = new HashMap<String, String>();
			// The map holds one entry whose key is the heap option and whose value is the
			// perm-size option. How the server turns the entry into arguments is up to
			// setJVMArguments, which is called after connect and before the suite is loaded.
			jvmArguments.put("-Xmx1100m", "-XX:MaxPermSize=300m");
			client.setJVMArguments(jvmArguments);

			System.out.println(MessageFormat.format("loading CLF {0}",
					clfFile.getAbsolutePath()));
			// load CLF from local filesystem
			client.loadTestSuiteFromFile(clfFile);

			// The test case is started only after the CLF has loaded. The null third argument
			// passes no parameters, and the returned Job is the handle used for polling.
			System.out.println(MessageFormat.format(
					"executing test case {0} from module {1}", testcaseName,
					testcaseModule));
			// create and execute a new job with the given module name and
			// test-case name
			Job execJob = client.executeTestCase(testcaseModule,
					testcaseName, null);

			// job execution is asynchronous, this loop waits for the job to
			// terminate
			System.out.println("Waiting for test case execution");
			// Each pass asks for the status of execJob. The map can hold several jobs, and each
			// one must be in a final state for the loop to stop.
			while (true) {
				Map<Job, TestCaseStatus> jobStatusVerdict = client
						.getTestCaseStatus(execJob);
				// If the status map is empty, the flag stays true and the loop ends at once
				// without sleeping.
				executionDone = true;

				for (Iterator<Map.Entry<Job, TestCaseStatus>> it = jobStatusVerdict
						.entrySet().iterator(); it.hasNext();) {
					Map.Entry<Job, TestCaseStatus> entry = it.next();
					Job job = entry.getKey();
					TestCaseStatus status = entry.getValue();
					JobStatus jobStatus = job.getStatus();
					// final states
					executionDone &= jobStatus == JobStatus.FINISHED
							|| jobStatus == JobStatus.CANCELLED;
					System.out
							.println(MessageFormat.format(
									"Execution status: {0} verdict {3} job {1} {2}",
									job.getStatus().name(), job.getId(),
									job.getName(), status.getVerdictKind()));
					// The two-second sleep is inside the per-entry loop, so one poll with three
					// entries waits six seconds before the next query. An interrupt cuts a sleep
					// short and polling goes on.
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						// ignore
					}
				}
				if (executionDone) {
					break;
				}
			}

			// save the log to a file
			System.out.println(MessageFormat.format(
					"saving executing log to file {0}",
					logFile.getAbsolutePath()));
			// The log is saved only after the loop ends, so it covers the whole execution. Only
			// AuthenticationException and IOException from any step up to here are caught below.
			client.saveLog(logFile);

			// disconnect from the server
			System.out.println("disconnecting from server");
			// A normal run disconnects here and again in finally, so disconnect is called twice on
			// success.
			client.disconnect();
		} catch (AuthenticationException e) {
			System.err.println("Authentication exception occurred: "
					+ e.getMessage());
		} catch (IOException e) {
			System.err.println("I/O exception occurred: " + e.getMessage());
		} finally {
			// Runs after success and after either caught exception. The null check covers a
			// failure before createClient returned, and a disconnect failure is only printed.
			try {
				if (client != null) {
					client.disconnect();
				}
			} catch (IOException e) {
				System.err.println("I/O exception occurred while disconnecting: "
						+ e.getMessage());
			}
		}
	}

}
