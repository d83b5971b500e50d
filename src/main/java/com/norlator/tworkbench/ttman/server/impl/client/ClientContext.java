/*
 * Keeps per-client state for a connection to an execution server: session and server address, a
 * connected flag, the parent job, the channel dispatcher, the RPC connection, and the remote log
 * builders that feed local log models. Saving a log is a hand-off between threads:
 * setSaveLogResult records a SaveResult under a file path and signals, while waitForLog blocks on
 * a Condition of saveLogLock until that path's result appears, and getLog takes a result without
 * waiting. setLogModelFactory must run before connectToRemoteMainLog or cleanupMainLog, because it
 * creates the main log model they use. setConnectionDispatcher must run before either connect
 * method.
 */
package com.norlator.tworkbench.ttman.server.impl.client;

import com.norlator.ttthree.logging.ILogModelFactory;
import com.norlator.ttthree.logging.IPersistentLogModel;
import com.norlator.tworkbench.ttman.server.api.ExecuteTestCaseJob;
import com.norlator.tworkbench.ttman.server.api.Job;
import com.norlator.tworkbench.ttman.server.api.channel.Channel;
import com.norlator.tworkbench.ttman.server.api.channel.ClientChannelDispatcher;
import com.norlator.tworkbench.ttman.server.api.impl.job.JobImpl;
import com.norlator.tworkbench.ttman.server.api.logging.impl.RemoteLogBuilder;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionRequestHandler;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer;
import com.norlator.tworkbench.ttman.server.impl.rpc.proto.ChannelRpcController;
import com.norlator.tworkbench.ttman.server.impl.rpc.proto.FullDuplexProtobufRPC;
import com.norlator.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class ClientContext {

    private static final String TTMAN_CLIENT_TMP_DIR_NAME = "TTmanClient";

    private String sessionID;

    /**
     * Guards both save maps; every Condition in saveDoneMap is created from this lock, so
     * signalling and awaiting both happen while it is held.
     */
    private Lock saveLogLock = new ReentrantLock();

    /**
     * Maps an absolute file path to the Condition its waiter sleeps on; an entry is added when
     * waitForLog starts and removed by waitForLog once the result is taken, or by getLog.
     */
    private Map<String, Condition> saveDoneMap = new HashMap<String, Condition>();

    /**
     * Maps a file path or log id to its delivered result; a result may arrive before anyone waits,
     * and it stays here until waitForLog or getLog removes it.
     */
    private Map<String, SaveResult> saveResultMap = new HashMap<String, SaveResult>();

    /**
     * Volatile so that the unsynchronized first check in getTempDir sees a fully assigned
     * directory.
     */
    private volatile File tmpDir;

    private String serverHost;

    private int serverPort;

    private boolean connected = false;

    /**
     * Separate from saveLogLock, so reading or setting the connected flag never waits behind a log
     * hand-off.
     */
    private Lock contextLock = new ReentrantLock();

    private Job parent;

    private RemoteLogBuilder tcLogBuilder;

    private ILogModelFactory logModelFactory;

    private IPersistentLogModel mainLogModel;

    private RemoteLogBuilder mainLogBuilder;



    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public Job getParentJob() {
        return parent;
    }

    public void setParentJob(Job parent) {
        this.parent = parent;
    }

    public String getServerHost() {
        return serverHost;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public void setConnected(boolean connected) {
        contextLock.lock();
        try {
            this.connected = connected;
        } finally {
            contextLock.unlock();
        }
    }

    public boolean isConnected() {
        contextLock.lock();
        try {
            return connected;
        } finally {
            contextLock.unlock();
        }
    }

    /**
     * Stores the save result and wakes up threads waiting for this log.
     */
    public void setSaveLogResult(String filename, SaveResult saveResult) {
        this.saveLogLock.lock();
        try {
            this.saveResultMap.put(filename, saveResult);
            Condition saveDone = saveDoneMap.get(filename);
            // If nobody is waiting yet, no signal is needed: waitForLog looks in the result map
            // before it first awaits, so it still finds this result later.
            if (saveDone != null) {
                saveDone.signalAll();
            }
        } finally {
            this.saveLogLock.unlock();
        }
    }

    public void waitForLog(File file) throws InterruptedException, IOException {
        // Fails fast when the thread is already interrupted, before the lock is taken.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }

        String absoluteFilePath = file.getAbsolutePath();

        saveLogLock.lock();
        try {
            Condition saveDone = saveLogLock.newCondition();
            this.saveDoneMap.put(absoluteFilePath, saveDone);

            SaveResult saveResult = saveResultMap.get(absoluteFilePath);
            // The loop re-reads the map after every wake-up, so a spurious wake-up or a signal
            // without a result just waits again; for example, after setSaveLogResult stores a
            // result for "/tmp/a.log" and signals, the waiter wakes, finds it and leaves the loop.
            while (saveResult == null) {
                saveDone.await();
                saveResult = saveResultMap.get(absoluteFilePath);
            }

            // Both entries are removed so the same path can be saved and awaited again; a failed
            // result then becomes an IOException whose cause is the saving exception.
            saveDoneMap.remove(absoluteFilePath);
            saveResultMap.remove(absoluteFilePath);

            if (!saveResult.isOK()) {
                throw new IOException("Log could not be saved to \"" + file
                        + "\"!", saveResult.getException());
            }
        } finally {
            saveLogLock.unlock();
        }
    }

    public File getLog(String id) {
        saveLogLock.lock();
        try {
            // Consumes the result without waiting: it returns null when nothing has been delivered
            // under id, and a second call for the same id also returns null.
            this.saveDoneMap.remove(id);
            SaveResult saveResult = this.saveResultMap.remove(id);

            return saveResult == null ? null : saveResult.getLocalFile();
        } finally {
            this.saveLogLock.unlock();
        }
    }

    // created lazily on first use
    public File getTempDir() {
        // Double-checked locking: the outer check avoids synchronizing once the directory exists,
        // and the inner one stops two threads that both saw null from creating two directories. A
        // creation failure surfaces as an unchecked RuntimeException.
        if (tmpDir == null) {
            synchronized (this) {
                if (tmpDir == null) {
                    try {
                        tmpDir = FileUtil
                                .createNamedTmpDir(TTMAN_CLIENT_TMP_DIR_NAME);
                    } catch (IOException e) {
                        throw new RuntimeException(
                                "Unable to create TTmanClient temporary dir!", e);
                    }
                }
            }
        }

        return tmpDir;
    }

    public void setTestCaseLogBuilder(RemoteLogBuilder testCaseLogBuilder) {
        tcLogBuilder = testCaseLogBuilder;

    }

    public RemoteLogBuilder getTestCaseLogBuilder() {
        return tcLogBuilder;
    }

    public IPersistentLogModel getMainLogModel() {
        return mainLogModel;
    }

    public void connectToRemoteLogModel(JobImpl job, int liveLogServiceId)
            throws IOException {
        assert job instanceof ExecuteTestCaseJob : "only tc jobs expected";
        // Only test-case jobs get a live log; other job types do nothing when assertions are off.
        // The job's own log model is fed by a RemoteLogBuilder started on the channel for
        // liveLogServiceId. That builder becomes the test-case builder, which
        // cleanupCampaignStatus later disconnects.
        if (job instanceof ExecuteTestCaseJob) {
            IPersistentLogModel logModel = job.getLogModel();
            Channel liveLogChannel = connectionDispatcher
                    .connectToChannel(liveLogServiceId);
            RemoteLogBuilder remoteLogBuilder = new RemoteLogBuilder(logModel);
            remoteLogBuilder.start(liveLogChannel);

            if (job instanceof ExecuteTestCaseJob) {
                setTestCaseLogBuilder(remoteLogBuilder);
            }            
        }
    }

    public RemoteLogBuilder connectToRemoteMainLog(int liveLogServiceId)
            throws UnknownHostException, IOException {
        Channel liveLogChannel = connectionDispatcher
                .connectToChannel(liveLogServiceId);
        // The builder writes into mainLogModel, which exists only after setLogModelFactory; it is
        // also kept so cleanupMainLog and cleanupCampaignStatus can disconnect it.
        mainLogBuilder = new RemoteLogBuilder(mainLogModel);
        mainLogBuilder.start(liveLogChannel);
        return mainLogBuilder;
    }

    public ILogModelFactory getLogModelFactory() {
        return logModelFactory;
    }

    public void setLogModelFactory(ILogModelFactory logModelFactory) {
        this.logModelFactory = logModelFactory;
        // Each factory set here comes with a fresh persistent main log model.
        this.mainLogModel = logModelFactory.createPersistentLogModel();
    }

    public void cleanupCampaignStatus() {
        if (tcLogBuilder != null) {
            tcLogBuilder.disconnect();
            tcLogBuilder = null;
        }
        if (mainLogBuilder != null) {
            mainLogBuilder.disconnect();
            mainLogBuilder = null;
        }
        saveDoneMap.clear();
        saveResultMap.clear();
        parent = null;
    }

    /**
     * Disconnects the main builder and, when waitForAllEvents is true, blocks until the builder
     * reports the full log. An interrupt ends that wait early and sets the interrupt flag again
     * for the caller. Afterwards mainLogModel is replaced with a new model from the factory.
     */
    public void cleanupMainLog(boolean waitForAllEvents) {
        if (mainLogBuilder != null) {
            mainLogBuilder.disconnect();
            if (waitForAllEvents) {
                try {
                    mainLogBuilder.waitForFullLog();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        mainLogModel = logModelFactory.createPersistentLogModel();
    }

    /**
     * Bundles one full-duplex protobuf RPC link: the callback server pairing the request-handler
     * service with the execution service, a blocking stub for calls to the execution server, the
     * controller, and the channel they run over.
     */
    static class ProtoRpcConnection {

        FullDuplexProtobufRPC<ExecutionRequestHandler.ExecutionRequestHandlerService.BlockingInterface, ExecutionServer.ExecutionService.BlockingInterface> callbackServer;

        ExecutionServer.ExecutionService.BlockingInterface execServerBlocking;

        ChannelRpcController rpcController;

        Channel channel;

    }

    private ClientChannelDispatcher connectionDispatcher;

    private ProtoRpcConnection protoRpcConnection;

    public void setConnectionDispatcher(
            ClientChannelDispatcher connectionDispatcher) {
        this.connectionDispatcher = connectionDispatcher;

    }

    public ClientChannelDispatcher getConnectionDispatcher() {
        return connectionDispatcher;

    }

    public void setProtoRpcConnection(ProtoRpcConnection protoRpcConnection) {
        this.protoRpcConnection = protoRpcConnection;

    }

    public ProtoRpcConnection getProtoRpcConnection() {
        return protoRpcConnection;
    }

}
