// Stand-in for the execution server, a host program that cannot be had here. It speaks the
// client's own protocol with the client's own classes and runs test suites described in a plain
// text file (see README.md, "Suite files") instead of real test executables.
package com.norlator.tworkbench.ttman.server.standin;

import com.google.protobuf.ByteString;
import com.google.protobuf.RpcController;
import com.google.protobuf.ServiceException;
import com.norlator.tworkbench.ttman.server.api.IExecutionBase;
import com.norlator.tworkbench.ttman.server.api.IExecutionServer;
import com.norlator.tworkbench.ttman.server.api.IServiceIds;
import com.norlator.tworkbench.ttman.server.api.Job;
import com.norlator.tworkbench.ttman.server.api.JobKind;
import com.norlator.tworkbench.ttman.server.api.JobStatus;
import com.norlator.tworkbench.ttman.server.api.TestCampaign;
import com.norlator.tworkbench.ttman.server.api.TestCase;
import com.norlator.tworkbench.ttman.server.api.TestCaseStatusImpl;
import com.norlator.tworkbench.ttman.server.api.VerdictKind;
import com.norlator.tworkbench.ttman.server.api.channel.Channel;
import com.norlator.tworkbench.ttman.server.api.logging.ILogForwardingConstants;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionRequestHandler.*;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.*;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServerMessages;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServerMessages.Status;
import com.norlator.tworkbench.ttman.server.impl.Convert;
import com.norlator.tworkbench.ttman.server.impl.IExecutionServerConstants;
import com.norlator.tworkbench.ttman.server.impl.client.sync.SyncClient;
import com.norlator.tworkbench.ttman.server.impl.connection.LegacySocketChannel;
import com.norlator.tworkbench.ttman.server.impl.connection.SocketChannel;
import com.norlator.tworkbench.ttman.server.impl.connection.SocketClientConnectionDispatcher;
import com.norlator.tworkbench.ttman.server.impl.rpc.proto.ChannelRpcController;
import com.norlator.tworkbench.ttman.server.impl.rpc.proto.FullDuplexProtobufRPC;
import com.norlator.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ExecutionServerStandIn implements Closeable {

    private static final int MAGIC_NUMBER = new SocketClientConnectionDispatcher(null, 0).MAGIC_NUMBER;

    /** Logs whose zip is larger than this many bytes are sent as saveLogPacket requests. */
    public int inlineLogLimit = 64 * 1024;

    private final ServerSocket serverSocket;
    private final String login;
    private final String password;
    private final File projectsDir;
    private final AtomicInteger nextServiceId = new AtomicInteger(IServiceIds.DYNAMIC_ID);
    private static final AtomicInteger nextJobId = new AtomicInteger(1);
    private final Map<Integer, Consumer<Channel>> pendingChannels = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, ServerJob> jobs = Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    private final Thread acceptThread;

    /** Usage: ExecutionServerStandIn [port [login password [projects folder]]] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : IExecutionServer.DEFAULT_SERVER_PORT_NUMBER;
        String login = args.length > 2 ? args[1] : "user";
        String password = args.length > 2 ? args[2] : "password";
        File projects = new File(args.length > 3 ? args[3] : "projects");
        ExecutionServerStandIn server = new ExecutionServerStandIn(port, login, password, projects);
        System.out.println("Execution server stand-in listening on port " + server.getPort() + ", projects in "
                + projects.getAbsolutePath());
        server.acceptThread.join();
        Thread.sleep(1000);
        System.out.println("Execution server stand-in shut down");
        System.exit(0);
    }

    public ExecutionServerStandIn(int port, String login, String password, File projectsDir) throws IOException {
        this.login = login;
        this.password = password;
        this.projectsDir = projectsDir;
        projectsDir.mkdirs();
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptThread = new Thread(this::acceptLoop, "stand-in accept");
        acceptThread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Goes away: stops listening and drops every session. */
    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Session session : sessions.values()) {
            sessions.remove(session.sessionId);
            session.rpc.shutdown();
        }
    }

    private void acceptLoop() {
        while (true) {
            try {
                Socket socket = serverSocket.accept();
                new Thread(() -> openChannel(socket), "stand-in channel").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** A 4-byte magic number and flow id, answered by one status byte; anything else is flow 1. */
    private void openChannel(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int first = in.readInt();
            if (first != MAGIC_NUMBER) {
                new Session(new LegacySocketChannel(socket, first));
                return;
            }
            int flowId = in.readInt();
            Consumer<Channel> target = flowId == IServiceIds.EXECUTION_SERVICE_ID ? Session::new
                    : pendingChannels.remove(flowId);
            socket.getOutputStream().write(target == null ? 0 : 1);
            if (target == null) {
                socket.close();
            } else {
                target.accept(new SocketChannel(socket));
            }
        } catch (IOException e) {
            System.err.println("Stand-in: channel failed: " + e);
        }
    }

    /** Hands the channel that the client opens for the returned id to the given target. */
    private int offerChannel(Consumer<Channel> target) {
        int id = nextServiceId.getAndIncrement();
        pendingChannels.put(id, target);
        return id;
    }

    /**
     * A one-way stream to the client on a channel of its own: what is sent before the client
     * connects waits in the queue; close() ends the stream with the trailer.
     */
    private class Outlet {
        private final byte[] end = new byte[0];
        private final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        final int id;

        Outlet(byte[] trailer) {
            id = offerChannel(channel -> new Thread(() -> {
                try (Channel ch = channel) {
                    OutputStream out = ch.getOutputStream();
                    for (byte[] data = queue.take(); data != end; data = queue.take()) {
                        out.write(data);
                        out.flush();
                    }
                    out.write(trailer);
                    out.flush();
                } catch (IOException | InterruptedException e) {
                    // the client left
                }
            }, "stand-in outlet").start());
        }

        void send(byte[] data) {
            queue.add(data);
        }

        void close() {
            queue.add(end);
        }
    }

    /** A live log: records of ILogForwardingConstants, ended by FORWARD_DONE. */
    private Outlet liveLog() {
        return new Outlet(new byte[] { ILogForwardingConstants.FORWARD_DONE });
    }

    /** One entry of a suite file: a test case, its verdict and the requests it puts to the client. */
    static class Entry {
        final TestCase testCase;
        final VerdictKind verdict;
        final String reason;
        final List<String[]> requests = new ArrayList<>();

        Entry(TestCase testCase, VerdictKind verdict, String reason) {
            this.testCase = testCase;
            this.verdict = verdict;
            this.reason = reason;
        }
    }

    static List<Entry> parseSuite(File file) throws IOException {
        return parseSuite(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    static List<Entry> parseSuite(String content) throws IOException {
        List<Entry> suite = new ArrayList<>();
        String[] lines = content.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            if (words[0].equals("testcase")) {
                String[] fields = rest.split("\\s+", 4);
                VerdictKind verdict = null;
                try {
                    verdict = fields.length >= 3 ? VerdictKind.valueOf(fields[2]) : null;
                } catch (IllegalArgumentException e) {
                    // reported below
                }
                if (verdict == null) {
                    throw new IOException("line " + (i + 1) + ": expected testcase <module> <name> <verdict> [reason]");
                }
                suite.add(new Entry(new TestCase(fields[0], fields[1]), verdict, fields.length > 3 ? fields[3] : ""));
            } else if (Arrays.asList("message", "selection", "input", "cancel").contains(words[0]) && !suite.isEmpty()) {
                suite.get(suite.size() - 1).requests.add(new String[] { words[0], rest });
            } else {
                throw new IOException("line " + (i + 1) + ": unexpected \"" + line + "\"");
            }
        }
        return suite;
    }

    /** A job as the server keeps it. */
    class ServerJob implements Job {
        final String id = "job-" + nextJobId.getAndIncrement();
        final String name;
        final String sessionId;
        final JobKind kind;
        final ServerJob parent;
        volatile JobStatus status = JobStatus.WAITING;
        volatile long startTime;
        volatile long endTime;
        TestCaseStatusImpl testCaseStatus;

        ServerJob(JobKind kind, String name, String sessionId, ServerJob parent) {
            this.kind = kind;
            this.name = name;
            this.sessionId = sessionId;
            this.parent = parent;
            jobs.put(id, this);
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getSessionId() {
            return sessionId;
        }

        @Override
        public JobKind getKind() {
            return kind;
        }

        @Override
        public JobStatus getStatus() {
            return status;
        }

        @Override
        public long getStartTime() {
            return startTime;
        }

        @Override
        public long getEndTime() {
            return endTime;
        }

        @Override
        public void join() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void join(long timeout) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Job getParentJob() {
            return parent;
        }

        boolean stop() {
            boolean active = status == JobStatus.WAITING || status == JobStatus.RUNNING;
            if (active) {
                status = JobStatus.CANCELLED;
            }
            return active;
        }
    }

    /** One client connection on flow 1: the execution service and the calls back to the client. */
    class Session implements ExecutionService.BlockingInterface {
        private final FullDuplexProtobufRPC<ExecutionService.BlockingInterface, ExecutionRequestHandlerService.BlockingInterface> rpc;
        private final ExecutionRequestHandlerService.BlockingInterface client;
        private final ExecutorService worker = Executors.newSingleThreadExecutor();
        private final List<String> log = Collections.synchronizedList(new ArrayList<>());
        private final Map<String, Transfer> transfers = new ConcurrentHashMap<>();
        private volatile String sessionId;
        private volatile boolean logging = true;
        private volatile List<Entry> suite;
        private volatile Outlet teOutput;
        private volatile Outlet mainLog;

        Session(Channel channel) {
            rpc = new FullDuplexProtobufRPC<>(channel, this, ExecutionService.BlockingInterface.class,
                    ExecutionRequestHandlerService.BlockingInterface.class);
            client = rpc.getCallbackInterface();
            rpc.start();
        }

        private RpcController controller() {
            return new ChannelRpcController();
        }

        private boolean valid(String id) {
            return id != null && id.equals(sessionId) && sessions.containsKey(id);
        }

        private Status invalid() {
            return Convert.createStatusError("Invalid session").build();
        }

        private Status ok() {
            return Convert.createStatusOK().build();
        }

        /** A line of TE output, and an event of the session log, the main log and tcLog. */
        private void report(String line, Outlet tcLog) {
            Outlet out = teOutput;
            if (out != null) {
                out.send((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
            if (!logging) {
                return;
            }
            log.add(line);
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            try (DataOutputStream data = new DataOutputStream(record)) {
                byte[] event = line.getBytes(StandardCharsets.UTF_8);
                data.writeByte(ILogForwardingConstants.FORWARD_EVENT);
                data.writeInt(event.length);
                data.write(event);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            for (Outlet live : new Outlet[] { mainLog, tcLog }) {
                if (live != null) {
                    live.send(record.toByteArray());
                }
            }
        }

        private Status setting(String sid, String name, String value) {
            if (!valid(sid)) {
                return invalid();
            }
            report(name + ": " + value, null);
            return ok();
        }

        private void submit(String what, Runnable work) {
            worker.submit(() -> {
                try {
                    work.run();
                } catch (RuntimeException e) {
                    System.err.println("Stand-in: " + what + " failed: " + e);
                }
            });
        }

        private <T> T call(Callback<T> callback) {
            try {
                return callback.call(controller());
            } catch (ServiceException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public VersionResponse version(RpcController c, VersionRequest request) {
            return VersionResponse.newBuilder().setMajorVersion(IExecutionServerConstants.SERVER_MAJOR_VERSION)
                    .setMinorVersion(IExecutionServerConstants.SERVER_MINOR_VERSION).setBuildNumber("stand-in")
                    .setTtworkbenchVersion("stand-in")
                    .addAttribute(Attribute.newBuilder().setName("name").setValue("Execution server stand-in")).build();
        }

        @Override
        public AuthenticationResponse authenticate(RpcController c, AuthenticationRequest request) {
            if (!login.equals(request.getLogin()) || !password.equals(request.getPassword().toStringUtf8())) {
                return AuthenticationResponse.newBuilder()
                        .setStatus(Convert.createStatusError("Wrong login or password")).build();
            }
            sessionId = UUID.randomUUID().toString();
            sessions.put(sessionId, this);
            return AuthenticationResponse.newBuilder().setStatus(Convert.createStatusOK()).setSessionId(sessionId).build();
        }

        @Override
        public Status disconnect(RpcController c, DisconnectRequest request) {
            if (!valid(request.getSessionId())) {
                return invalid();
            }
            if (request.getClearJobs()) {
                jobs.values().removeIf(job -> job.sessionId.equals(sessionId));
            }
            sessions.remove(sessionId);
            return ok();
        }

        @Override
        public Status checkConnection(RpcController c, CheckConnectionRequest request) {
            return ok();
        }

        @Override
        public Status setEnvironmentVariables(RpcController c, SetEnvironmentRequest request) {
            return setting(request.getSessionId(), "environment", arguments(request.getEnvironmentList()));
        }

        @Override
        public Status setJVMArguments(RpcController c, SetJVMArgumentsRequest request) {
            return setting(request.getSessionId(), "JVM arguments", arguments(request.getArgumentsList()));
        }

        private String arguments(List<Argument> arguments) {
            StringBuilder text = new StringBuilder();
            for (Argument argument : arguments) {
                text.append(text.length() > 0 ? ", " : "").append(argument.getName()).append('=').append(argument.getValue());
            }
            return text.toString();
        }

        @Override
        public Status setModuleParameters(RpcController c, SetModuleParametersRequest request) {
            StringBuilder text = new StringBuilder();
            for (ExecutionServerMessages.Parameter p : request.getModuleParametersList()) {
                text.append(text.length() > 0 ? ", " : "").append(p.getName()).append('=')
                        .append(p.getEncodedValue().toStringUtf8());
            }
            return setting(request.getSessionId(), "module parameters", text.toString());
        }

        @Override
        public Status setTestAdapterConfiguration(RpcController c, SetTestAdapterConfigurationRequest request) {
            return setting(request.getSessionId(), "test adapter", request.getAdapterClass() + " from "
                    + request.getAdapterJar() + " (" + request.getAdapterDescription() + "), plugin configuration "
                    + request.getPluginConfiguration().toStringUtf8());
        }

        @Override
        public Status enableLogging(RpcController c, EnableLoggingRequest request) {
            Status status = setting(request.getSessionId(), "logging", request.getEnabled() + ", events disabled "
                    + request.getEventsToDisableList());
            logging = request.getEnabled();
            return status;
        }

        @Override
        public Status reloadTestSystem(RpcController c, ReloadTestSystemRequest request) {
            Status status = setting(request.getSessionId(), "reload test system", "modules " + request.getReloadModules());
            if (valid(request.getSessionId())) {
                stopJobs(Collections.emptyList());
                if (request.getReloadModules()) {
                    unload();
                }
            }
            return status;
        }

        @Override
        public LoadTestSuiteResponse loadTestSuiteFromFile(RpcController c, LoadTestSuiteFromFileRequest request) {
            if (!valid(request.getSessionId())) {
                return LoadTestSuiteResponse.newBuilder().setStatus(invalid()).build();
            }
            File file = request.hasProject() ? new File(new File(projectsDir, request.getProject()), request.getLoaderFile())
                    : new File(request.getLoaderFile());
            try {
                return load(parseSuite(file), file.getPath());
            } catch (IOException e) {
                return LoadTestSuiteResponse.newBuilder()
                        .setStatus(Convert.createStatusError("Cannot load " + file.getPath(), e)).build();
            }
        }

        @Override
        public LoadTestSuiteResponse loadTestSuiteFromString(RpcController c, LoadTestSuiteFromStringRequest request) {
            if (!valid(request.getSessionId())) {
                return LoadTestSuiteResponse.newBuilder().setStatus(invalid()).build();
            }
            try {
                return load(parseSuite(request.getContent()), "the given content");
            } catch (IOException e) {
                return LoadTestSuiteResponse.newBuilder().setStatus(Convert.createStatusError("Cannot load", e)).build();
            }
        }

        private LoadTestSuiteResponse load(List<Entry> entries, String from) {
            unload();
            suite = entries;
            teOutput = new Outlet(new byte[0]);
            mainLog = liveLog();
            report("Loaded test suite from " + from + ": " + entries.size() + " test cases", null);
            teStateChange(TEStateChangeRequest.State.STARTED);
            return LoadTestSuiteResponse.newBuilder().setStatus(Convert.createStatusOK())
                    .setTeOutputServiceId(teOutput.id).setLiveLogServiceId(mainLog.id).build();
        }

        private void teStateChange(TEStateChangeRequest.State state) {
            submit("TE state change", () -> call(ctl -> client.teStateChange(ctl,
                    TEStateChangeRequest.newBuilder().setSessionId(sessionId).setState(state).build())));
        }

        private void unload() {
            if (suite == null) {
                return;
            }
            suite = null;
            report("Test suite unloaded", null);
            teOutput.close();
            mainLog.close();
            teOutput = null;
            mainLog = null;
            teStateChange(TEStateChangeRequest.State.TERMINATED);
        }

        @Override
        public Status unloadTestSuite(RpcController c, UnloadTestSuiteRequest request) {
            if (!valid(request.getSessionId())) {
                return invalid();
            }
            unload();
            return ok();
        }

        @Override
        public ListAvailableTestCaseResponse listAvailableTestCases(RpcController c, ListAvailableTestCaseRequest request) {
            ListAvailableTestCaseResponse.Builder response = ListAvailableTestCaseResponse.newBuilder();
            List<Entry> entries = suite;
            if (!valid(request.getSessionId()) || entries == null) {
                return response.setStatus(Convert.createStatusError("No test suite loaded in this session")).build();
            }
            for (Entry entry : entries) {
                response.addTestcases(Convert.toProto(entry.testCase));
            }
            return response.setStatus(Convert.createStatusOK()).build();
        }

        @Override
        public ListAvailableTestControlModulesResponse listAvailableTestControlModules(RpcController c,
                ListAvailableTestControlModulesRequest request) {
            ListAvailableTestControlModulesResponse.Builder response = ListAvailableTestControlModulesResponse.newBuilder();
            List<Entry> entries = suite;
            if (!valid(request.getSessionId()) || entries == null) {
                return response.setStatus(Convert.createStatusError("No test suite loaded in this session")).build();
            }
            return response.addAllModules(modules(entries)).setStatus(Convert.createStatusOK()).build();
        }

        private Set<String> modules(List<Entry> entries) {
            Set<String> modules = new LinkedHashSet<>();
            for (Entry entry : entries) {
                modules.add(entry.testCase.getModule());
            }
            return modules;
        }

        @Override
        public JobResponse executeTestCase(RpcController c, ExecuteTestCaseRequest request) {
            List<Entry> entries = suite;
            if (!valid(request.getSessionId()) || entries == null) {
                return JobResponse.newBuilder().setStatus(Convert.createStatusError("No test suite loaded in this session")).build();
            }
            TestCase testCase = new TestCase(request.getTestcase().getModule(), request.getTestcase().getName());
            for (Entry entry : entries) {
                if (entry.testCase.equals(testCase)) {
                    ServerJob job = testCaseJob(entry, null);
                    submit("test case " + testCase, () -> runTestCase(job, entry, request.getParametersList()));
                    return JobResponse.newBuilder().setStatus(Convert.createStatusOK()).setJobId(job.id).build();
                }
            }
            return JobResponse.newBuilder().setStatus(Convert.createStatusError("Unknown test case " + testCase)).build();
        }

        private ServerJob testCaseJob(Entry entry, ServerJob parent) {
            ServerJob job = new ServerJob(JobKind.TESTCASE, "Execute test case " + entry.testCase, sessionId, parent);
            job.testCaseStatus = new TestCaseStatusImpl(null, entry.testCase);
            job.testCaseStatus.setVerdictKind(VerdictKind.none);
            job.testCaseStatus.setVerdictReason("");
            return job;
        }

        /** Runs one test case; the job ends FINISHED, or CANCELLED when stopped meanwhile. */
        private void runTestCase(ServerJob job, Entry entry, List<ExecutionServerMessages.Parameter> parameters) {
            if (job.status != JobStatus.WAITING) {
                return;
            }
            job.status = JobStatus.RUNNING;
            job.startTime = System.currentTimeMillis();
            job.testCaseStatus.setStartTime(job.startTime);
            Outlet tcLog = liveLog();
            call(ctl -> client.testCaseStarted(ctl, TestCaseStartedRequest.newBuilder().setSessionId(sessionId)
                    .setTestcase(Convert.toProto(entry.testCase)).addAllParameters(parameters).setJobId(job.id)
                    .setLiveLogServiceId(tcLog.id).build()));
            report("Test case " + entry.testCase + " started", tcLog);
            StringBuilder reason = new StringBuilder(entry.reason);
            for (String[] request : entry.requests) {
                if (job.status == JobStatus.CANCELLED) {
                    break;
                }
                String answer = ask(request[0], request[1]);
                report(entry.testCase + ": " + request[0] + " \"" + request[1] + "\" answered " + answer, tcLog);
                reason.append(reason.length() > 0 ? "; " : "").append(request[0]).append(' ').append(answer);
            }
            job.endTime = System.currentTimeMillis();
            if (job.status == JobStatus.CANCELLED) {
                report("Test case " + entry.testCase + " cancelled", tcLog);
                tcLog.close();
                return;
            }
            job.testCaseStatus.setEndTime(job.endTime);
            job.testCaseStatus.setVerdictKind(entry.verdict);
            job.testCaseStatus.setVerdictReason(reason.toString());
            job.status = JobStatus.FINISHED;
            report("Test case " + entry.testCase + " finished with verdict " + entry.verdict.name(), tcLog);
            tcLog.close();
            call(ctl -> client.testCaseFinished(ctl, TestCaseFinishedRequest.newBuilder().setSessionId(sessionId)
                    .setTestcase(Convert.toProto(entry.testCase)).addAllParameters(parameters).setJobId(job.id)
                    .setStatus(Convert.toProto(job, job.testCaseStatus)).build()));
        }

        /** Puts one request of the suite to the client and tells its answer. */
        private String ask(String kind, String text) {
            String[] parts = text.split("\\s*\\|\\s*");
            switch (kind) {
            case "message":
                return call(ctl -> client.teMessageRequest(ctl, TEMessageRequest.newBuilder().setSessionId(sessionId)
                        .setMessage(text).setSutActionId(1).build())).getErrorCode().name();
            case "selection":
                TEResponse selection = call(ctl -> client.teSelectionRequest(ctl, TESelectionRequest.newBuilder()
                        .setSessionId(sessionId).setTitle(parts[0]).setDescription(parts.length > 1 ? parts[1] : "")
                        .addAllButtonLabels(Arrays.asList(parts).subList(Math.min(2, parts.length), parts.length))
                        .setDefaultButtonIndex(0).build()));
                return selection.hasEncodedResponse()
                        ? "button " + new BigInteger(selection.getEncodedResponse().toByteArray())
                        : selection.getStatus().getErrorCode().name();
            case "input":
                TEResponse input = call(ctl -> client.teInputRequest(ctl, TEInputRequest.newBuilder()
                        .setSessionId(sessionId).setSignature(parts[0]).setMessage(parts.length > 1 ? parts[1] : "")
                        .setEncoding("UTF-8").build()));
                return input.hasEncodedResponse() ? "\"" + input.getEncodedResponse().toStringUtf8() + "\""
                        : input.getStatus().getErrorCode().name();
            default:
                TECancelRequest.Builder cancel = TECancelRequest.newBuilder().setSessionId(sessionId);
                for (String id : text.split("\\s+")) {
                    if (!id.isEmpty()) {
                        cancel.addSutActionIds(Integer.parseInt(id));
                    }
                }
                return call(ctl -> client.teCancelRequest(ctl, cancel.build())).getErrorCode().name();
            }
        }

        @Override
        public JobResponse executeControl(RpcController c, ExecuteControlRequest request) {
            List<Entry> entries = suite;
            if (!valid(request.getSessionId()) || entries == null || !modules(entries).contains(request.getModule())) {
                return JobResponse.newBuilder()
                        .setStatus(Convert.createStatusError("No control part for module " + request.getModule())).build();
            }
            ServerJob control = new ServerJob(JobKind.CONTROL, "Execute control part of " + request.getModule(), sessionId, null);
            submit("control part " + request.getModule(), () -> {
                control.status = JobStatus.RUNNING;
                call(ctl -> client.controlStarted(ctl, ControlStartedRequest.newBuilder().setSessionId(sessionId)
                        .setJobId(control.id).setModule(request.getModule()).build()));
                ControlFinishedRequest.Builder finished = ControlFinishedRequest.newBuilder().setSessionId(sessionId)
                        .setJobId(control.id).setModule(request.getModule());
                for (ServerJob child : runChildren(control, entries, request.getModule())) {
                    finished.addStatus(Convert.toProto(child, child.testCaseStatus));
                }
                if (control.status == JobStatus.RUNNING) {
                    control.status = JobStatus.FINISHED;
                }
                call(ctl -> client.controlFinished(ctl, finished.build()));
            });
            return JobResponse.newBuilder().setStatus(Convert.createStatusOK()).setJobId(control.id).build();
        }

        /** Runs the entries of module (all when null) as child jobs of parent. */
        private List<ServerJob> runChildren(ServerJob parent, List<Entry> entries, String module) {
            List<ServerJob> children = new ArrayList<>();
            for (Entry entry : entries) {
                if (parent.status == JobStatus.RUNNING && (module == null || module.equals(entry.testCase.getModule()))) {
                    ServerJob child = testCaseJob(entry, parent);
                    runTestCase(child, entry, Collections.emptyList());
                    children.add(child);
                }
            }
            return children;
        }

        @Override
        public ExecutionJobsResponse listExecutionJobs(RpcController c, ListExecutionJobsRequest request) {
            if (!valid(request.getSessionId())) {
                return ExecutionJobsResponse.newBuilder().setStatus(invalid()).build();
            }
            ExecutionJobsResponse.Builder response = ExecutionJobsResponse.newBuilder().setStatus(Convert.createStatusOK());
            synchronized (jobs) {
                for (ServerJob job : jobs.values()) {
                    response.addJobs(Convert.toProto(job));
                }
            }
            return response.build();
        }

        @Override
        public ExecutionJobsResponse stopExecution(RpcController c, StopExecutionRequest request) {
            if (!valid(request.getSessionId())) {
                return ExecutionJobsResponse.newBuilder().setStatus(invalid()).build();
            }
            ExecutionJobsResponse.Builder response = ExecutionJobsResponse.newBuilder().setStatus(Convert.createStatusOK());
            for (ServerJob job : stopJobs(request.getJobIDsList())) {
                response.addJobs(Convert.toProto(job));
            }
            return response.build();
        }

        /** Stops the given jobs of this session, or all of them when none is given. */
        private List<ServerJob> stopJobs(List<String> ids) {
            List<ServerJob> stopped = new ArrayList<>();
            synchronized (jobs) {
                for (ServerJob job : jobs.values()) {
                    if (job.sessionId.equals(sessionId) && (ids.isEmpty() || ids.contains(job.id)) && job.stop()) {
                        stopped.add(job);
                    }
                }
            }
            return stopped;
        }

        @Override
        public TestCaseStatusResponse getTestCaseStatus(RpcController c, TestCaseStatusRequest request) {
            if (!valid(request.getSessionId())) {
                return TestCaseStatusResponse.newBuilder().setStatus(invalid()).build();
            }
            TestCaseStatusResponse.Builder response = TestCaseStatusResponse.newBuilder().setStatus(Convert.createStatusOK());
            for (String id : request.getJobIDsList()) {
                ServerJob job = jobs.get(id);
                if (job != null && job.testCaseStatus != null) {
                    response.addTestCaseStatus(Convert.toProto(job, job.testCaseStatus));
                }
            }
            return response.build();
        }

        @Override
        public Status clearLog(RpcController c, ClearLogRequest request) {
            if (!valid(request.getSessionId())) {
                return invalid();
            }
            log.clear();
            return ok();
        }

        private byte[] zipLog(List<String> lines) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("log.txt"));
                for (String line : lines) {
                    zip.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                }
                zip.closeEntry();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return bytes.toByteArray();
        }

        @Override
        public SaveLogResponse saveLog(RpcController c, SaveLogRequest request) {
            if (!valid(request.getSessionId())) {
                return SaveLogResponse.newBuilder().setStatus(invalid()).build();
            }
            byte[] zip;
            synchronized (log) {
                zip = zipLog(new ArrayList<>(log));
            }
            if (zip.length <= inlineLogLimit) {
                return SaveLogResponse.newBuilder().setStatus(Convert.createStatusOK()).setOversize(false)
                        .setContent(ByteString.copyFrom(zip)).build();
            }
            new Thread(() -> sendLogPackets(request.getFilename(), zip, false), "stand-in log packets").start();
            return SaveLogResponse.newBuilder().setStatus(Convert.createStatusOK()).setOversize(true).build();
        }

        private void sendLogPackets(String filename, byte[] zip, boolean serverInitiated) {
            int packetSize = 8192;
            for (int offset = 0, id = 0; offset < zip.length || id == 0; offset += packetSize, id++) {
                int length = Math.min(packetSize, zip.length - offset);
                SaveLogPacketRequest packet = SaveLogPacketRequest.newBuilder().setSessionId(sessionId)
                        .setFilename(filename).setPacketId(id)
                        .setHasNext(offset + length < zip.length).setContent(ByteString.copyFrom(zip, offset, length))
                        .setServerInitiated(serverInitiated).build();
                call(ctl -> client.saveLogPacket(ctl, packet));
            }
        }

        @Override
        public Status shutdownServer(RpcController c, ShutdownRequest request) {
            if (!valid(request.getSessionId())) {
                return invalid();
            }
            for (Session session : sessions.values()) {
                session.stopJobs(Collections.emptyList());
                try {
                    session.client.serverShutdown(controller(),
                            ServerShutdownRequest.newBuilder().setSessionId(session.sessionId).build());
                } catch (ServiceException e) {
                    // that client has gone already
                }
            }
            try {
                serverSocket.close();
            } catch (IOException e) {
                return Convert.createStatusError("Cannot stop listening", e).build();
            }
            return ok();
        }

        @Override
        public JobResponse enqueueCampaignExecution(RpcController c, EnqueueCampaignExecutionRequest request) {
            if (!valid(request.getSessionId())) {
                return JobResponse.newBuilder().setStatus(invalid()).build();
            }
            TestCampaign campaign = new TestCampaign(request.getProjectName(), request.getClfPath());
            File file = new File(new File(projectsDir, campaign.getProjectName()), campaign.getClfPath());
            List<Entry> entries;
            try {
                entries = parseSuite(file);
            } catch (IOException e) {
                return JobResponse.newBuilder().setStatus(Convert.createStatusError("Cannot load " + campaign, e)).build();
            }
            ServerJob job = new ServerJob(JobKind.CAMPAIGN, "Execute campaign " + campaign, sessionId, null);
            submit("campaign " + campaign, () -> {
                job.status = JobStatus.RUNNING;
                call(ctl -> client.campaignStarted(ctl, CampaignStartedRequest.newBuilder().setSessionId(sessionId)
                        .setJobId(job.id).setTestCampaign(Convert.toProto(campaign)).build()));
                int first = log.size();
                runChildren(job, entries, null);
                List<String> campaignLog;
                synchronized (log) {
                    campaignLog = new ArrayList<>(log.subList(Math.min(first, log.size()), log.size()));
                }
                sendLogPackets(job.id, zipLog(campaignLog), true);
                if (job.status == JobStatus.RUNNING) {
                    job.status = JobStatus.FINISHED;
                }
                call(ctl -> client.campaignFinished(ctl, CampaignFinishedRequest.newBuilder().setSessionId(sessionId)
                        .setJobId(job.id).setTestCampaign(Convert.toProto(campaign)).build()));
            });
            return JobResponse.newBuilder().setStatus(Convert.createStatusOK()).setJobId(job.id).build();
        }

        @Override
        public ListProjectsResponse listProjects(RpcController c, ListProjectsRequest request) {
            if (!valid(request.getSessionId())) {
                return ListProjectsResponse.newBuilder().setStatus(invalid()).build();
            }
            String[] names = projectsDir.list();
            Arrays.sort(names);
            return ListProjectsResponse.newBuilder().setStatus(Convert.createStatusOK()).addAllProjectName(Arrays.asList(names))
                    .build();
        }

        @Override
        public Status deleteProject(RpcController c, DeleteProjectRequest request) {
            if (!valid(request.getSessionId())) {
                return invalid();
            }
            File project = new File(projectsDir, request.getProjectName());
            try {
                if (request.getProjectName().isEmpty() || !project.isDirectory() || !FileUtil.deleteDir(project)) {
                    return Convert.createStatusError("Cannot delete project " + request.getProjectName()).build();
                }
            } catch (IOException e) {
                return Convert.createStatusError("Cannot delete project " + request.getProjectName(), e).build();
            }
            return ok();
        }

        /** The outcome of one project transfer; null error when it succeeded. */
        private class Transfer {
            final CountDownLatch done = new CountDownLatch(1);
            volatile Exception error;
        }

        @Override
        public PublishProjectInitializationResponse initializePublishProject(RpcController c,
                PublishProjectInitializationRequest request) {
            PublishProjectInitializationResponse.Builder response = PublishProjectInitializationResponse.newBuilder();
            if (!valid(request.getSessionId())) {
                return response.setStatus(invalid()).build();
            }
            String name = request.hasProjectName() ? request.getProjectName() : "project";
            boolean sync = "sync".equals(request.getPublishType());
            if (!sync && !"zip".equals(request.getPublishType())) {
                return response.setStatus(Convert.createStatusError("Unknown publish type " + request.getPublishType())).build();
            }
            int flags = request.getFlags();
            if (new File(projectsDir, name).exists() && (flags & IExecutionBase.OVERRIDE) == 0) {
                if ((flags & IExecutionBase.AVOID_NAME_CLASH) == 0) {
                    return response.setStatus(Convert.createStatusError("Project " + name + " exists")).build();
                }
                int n = 1;
                while (new File(projectsDir, name + "-" + n).exists()) {
                    n++;
                }
                name = name + "-" + n;
            }
            File folder = new File(projectsDir, name);
            Transfer transfer = new Transfer();
            transfers.put(name, transfer);
            int id = offerChannel(channel -> new Thread(() -> {
                try (Channel ch = channel) {
                    if (sync) {
                        new SyncClient().sync(folder, ch);
                    } else {
                        FileUtil.deleteDir(folder);
                        unzip(ch.getInputStream(), folder);
                    }
                } catch (Exception e) {
                    transfer.error = e;
                } finally {
                    transfer.done.countDown();
                }
            }, "stand-in publish " + folder.getName()).start());
            return response.setStatus(Convert.createStatusOK()).setPublishServiceId(id).setProjectName(name).build();
        }

        private void unzip(InputStream in, File folder) throws IOException {
            ZipInputStream zip = new ZipInputStream(in);
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                File file = new File(folder, entry.getName());
                if (!file.toPath().normalize().startsWith(folder.toPath())) {
                    throw new IOException("Entry outside the project: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    Files.copy(zip, file.toPath());
                }
            }
        }

        @Override
        public PublishProjectFinalizeResponse finalizePublishProject(RpcController c, PublishProjectFinalizeRequest request) {
            PublishProjectFinalizeResponse.Builder response = PublishProjectFinalizeResponse.newBuilder();
            Transfer transfer = transfers.remove(request.getProjectName());
            if (!valid(request.getSessionId()) || transfer == null) {
                return response.setStatus(Convert.createStatusError("No transfer for " + request.getProjectName())).build();
            }
            try {
                if (!transfer.done.await(60, TimeUnit.SECONDS)) {
                    return response.setStatus(Convert.createStatusError("Transfer did not end")).build();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return response.setStatus(transfer.error == null ? Convert.createStatusOK()
                    : Convert.createStatusError("Transfer failed", transfer.error)).build();
        }
    }

    /** A call back to the client. */
    private interface Callback<T> {
        T call(RpcController controller) throws ServiceException;
    }
}
