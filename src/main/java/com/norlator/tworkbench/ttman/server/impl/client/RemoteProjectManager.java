/*
 * Client-side project management over a protobuf socket RPC connection held by a ClientContext:
 * publishing, listing and deleting projects on the server. Publishing has three steps. First an
 * initialization request returns a project name and a publish service id. The content then goes
 * over a channel opened from that id, either as a raw zip copy or as a directory sync driven by
 * SyncServer. Last, a finalize request names the project. Every RPC method first checks the
 * context's connection flag, then after the blocking call inspects the shared rpcController for
 * transport failure before the response status, turning both kinds of failure into IOException.
 */
package com.norlator.tworkbench.ttman.server.impl.client;

import com.googlecode.protobuf.socketrpc.SocketRpcProtos.ErrorReason;
import com.norlator.tworkbench.ttman.server.api.ExecutorRequirements;
import com.norlator.tworkbench.ttman.server.api.IProjectManager;
import com.norlator.tworkbench.ttman.server.api.channel.Channel;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.DeleteProjectRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.ListProjectsRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.ListProjectsResponse;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.PublishProjectFinalizeRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.PublishProjectFinalizeResponse;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.PublishProjectInitializationRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.PublishProjectInitializationResponse;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServerMessages.Status;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServerMessages.StatusKind;
import com.norlator.tworkbench.ttman.server.impl.client.ClientContext.ProtoRpcConnection;
import com.norlator.tworkbench.ttman.server.impl.client.sync.SyncServer;
import com.norlator.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * {@link RemoteProjectManager} provides methods to manage the projects on server side.
 *
 */
public class RemoteProjectManager implements IProjectManager {
    /**
     * Supplies the session id, the connection flag, the RPC stub and controller, and the
     * connection dispatcher that opens publish channels.
     */
    private ClientContext clientContext;

    public RemoteProjectManager(ClientContext clientContext) {
        this.clientContext = clientContext;
    }

    @Override
    public String publishProject(String desiredName, File location, int flags) throws IOException {
        // Checked up front so a missing path fails before any request reaches the server.
        if (!location.exists()) {
            throw new IOException("\"" + location.getPath() + "\" does not exist!");
        }

        // Directories go through sync with desiredName as given, even null; anything else is
        // treated as an archive, and publishProjectFromZip rejects names not ending in .zip.
        if (location.isDirectory()) {
            return publishProjectFromDirectory(desiredName, location, flags);
        } else {
            // Without a desired name the archive's name less ".zip" is used, so "demo.zip" becomes
            // "demo".
            String archiveName = location.getName().replaceFirst("\\.zip$", "");
            return publishProjectFromZip(desiredName != null ? desiredName : archiveName, location, flags);
        }
    }

    @Override
    public String publishProject(File projectDirectory, int flags) throws IOException {
        // The file's own name becomes the desired name, so a directory named "demo" is published
        // asking for "demo".
        return publishProject(projectDirectory.getName(), projectDirectory, flags);
    }

    /**
     * Publish a project from a file (zip)
     */
    private String publishProjectFromZip(String desiredName, File projectArchive, int flags) throws IOException {
         // The extension check is case-sensitive, so "demo.ZIP" is rejected.
         if (!projectArchive.getName().endsWith(".zip")) {
            throw new IOException("Only zip archive supported for publish");
        }

        // A "zip" publish with empty executor requirements; the response gives the service id for
        // the upload channel and the project name that this method finalizes and returns in place
        // of desiredName.
        final PublishProjectInitializationResponse response =
                publishInitProto("zip", desiredName, flags, new ExecutorRequirements(Collections.emptyList()));
        // The nested try-with-resources closes the file, then the output stream, then the channel,
        // so the upload is fully closed before publishFinProto runs.
        try (Channel channel =
                clientContext.getConnectionDispatcher().connectToChannel(response.getPublishServiceId())) {
            try (OutputStream out = channel.getOutputStream()) {
                try (InputStream in = new FileInputStream(projectArchive)) {
                    FileUtil.copy(in, out);
                }
            }
        }
        // Not reached if the upload throws, so the initialized publish is then never finalized.
        publishFinProto(response.getProjectName());
        return response.getProjectName();
    }

    /*
     * Internal methods
     */

    /**
     * Publish a project from a directory The publishing goes through a sync channel.
     */
    private String publishProjectFromDirectory(String desiredName, File projectDirectory, int flags)
            throws IOException {
        final PublishProjectInitializationResponse response =
                publishInitProto("sync", desiredName, flags, new ExecutorRequirements(Collections.emptyList()));
        final Channel syncChannel =
                clientContext.getConnectionDispatcher().connectToChannel(response.getPublishServiceId());
        try {
            // SyncServer is built on the local directory, and publish() runs the sync over the
            // channel before the finally block closes it.
            SyncServer syncServer = new SyncServer(projectDirectory);
            syncServer.publish(syncChannel);
        } finally {
            // Closed in finally so the channel is released even when syncing throws.
            syncChannel.close();
        }
        // As on the zip route, finalization runs only after a complete sync, with the channel
        // closed; if syncing throws, no finalize request is sent.
        publishFinProto(response.getProjectName());
        return response.getProjectName();

    }

    /**
     * Get project list from the server
     */
    @Override
    public List<String> listProjects() throws IOException {
        checkConnection();
        // IOExceptions from the checks pass through unchanged; any other exception is wrapped as a
        // communication error.
        try {
            final ListProjectsRequest.Builder request = ListProjectsRequest.newBuilder();

            request.setSessionId(clientContext.getSessionID());

            final ProtoRpcConnection c = clientContext.getProtoRpcConnection();
            // The stub call blocks; a transport failure is read from rpcController right after,
            // before the response is trusted.
            final ListProjectsResponse response = c.execServerBlocking.listProjects(c.rpcController, request.build());

            checkCommunicationResponse();

            // A response without a status counts as success.
            if (response.hasStatus()) {
                if (response.getStatus().getErrorCode() != StatusKind.OK) {
                    throw new IOException("Error while publishing project: " + response.getStatus().getErrorMessage());
                }
            }

            // Copies the repeated project names in the server's order; the list is presized to
            // their count and is empty when the server reports none.
            final List<String> projectList = new ArrayList<>(response.getProjectNameCount());
            for (int i = 0; i < response.getProjectNameCount(); i++) {
                projectList.add(response.getProjectName(i));
            }
            return projectList;
        } catch (IOException ex) {
            throw ex;
        } catch (Exception e) {
            throw new IOException("Communication error", e);
        }
    }

    /**
     * Delete Project on Server
     */
    @Override
    public void deleteProject(String projectName) throws IOException {
        checkConnection();
        try {
            final DeleteProjectRequest.Builder request = DeleteProjectRequest.newBuilder();

            request.setSessionId(clientContext.getSessionID());
            request.setProjectName(projectName);

            // The reply here is a bare Status, so its code is always checked rather than only when
            // present.
            final Status status = clientContext.getProtoRpcConnection().execServerBlocking.deleteProject(
                    clientContext.getProtoRpcConnection().rpcController, request.build());

            checkCommunicationResponse();

            if (status.getErrorCode() != StatusKind.OK) {
                throw new IOException("Error while deleting project: " + status.getErrorMessage());
            }
        } catch (IOException ex) {
            throw ex;
        } catch (Exception e) {
            throw new IOException("Communication error", e);
        }
    }

    /*
     * Protobuf communication methods
     */

    protected PublishProjectInitializationResponse publishInitProto(String publishType, String desiredName, int flags,
            ExecutorRequirements executorRequirements) throws IOException {
        // First step of a publish: asks the server to start a publish of the given type ("zip" or
        // "sync") and returns the response holding the assigned project name and the service id
        // for the data channel.
        checkConnection();
        try {
            final PublishProjectInitializationRequest.Builder request = PublishProjectInitializationRequest.newBuilder();

            request.setSessionId(clientContext.getSessionID());
            request.setPublishType(publishType);
            request.setFlags(flags);
            // Both publish routes in this class pass an empty requirement list.
            request.setRequirements(Proto.toProto(executorRequirements));
            // The name is optional; when null it is left unset, so the server's response is the
            // only source of the project name.
            if (desiredName != null) {
                request.setProjectName(desiredName);
            }
            final ProtoRpcConnection c = clientContext.getProtoRpcConnection();
            final PublishProjectInitializationResponse response =
                    c.execServerBlocking.initializePublishProject(c.rpcController, request.build());

            checkCommunicationResponse();

            if (response.hasStatus()) {
                if (response.getStatus().getErrorCode() != StatusKind.OK) {
                    throw new IOException("Error while publishing project: " + response.getStatus().getErrorMessage());
                }
            }
            return response;
        } catch (IOException ex) {
            throw ex;
        } catch (Exception e) {
            // Non-IO failures are wrapped without a message, unlike the other RPC methods.
            throw new IOException(e);
        }
    }

    /**
     * Last step of a publish: declares the named project's content complete; both publish routes
     * pass the name from the initialization response and call this only after their channel is
     * closed.
     */
    protected void publishFinProto(String projectName) throws IOException {
        checkConnection();
        try {
            final PublishProjectFinalizeRequest.Builder request = PublishProjectFinalizeRequest.newBuilder();

            request.setSessionId(clientContext.getSessionID());
            request.setProjectName(projectName);

            final ProtoRpcConnection c = clientContext.getProtoRpcConnection();
            final PublishProjectFinalizeResponse response =
                    c.execServerBlocking.finalizePublishProject(c.rpcController, request.build());

            checkCommunicationResponse();

            if (response.hasStatus()) {
                if (response.getStatus().getErrorCode() != StatusKind.OK) {
                    throw new IOException("Error while publishing project: " + response.getStatus().getErrorMessage());
                }
            }
        } catch (IOException ex) {
            throw ex;
        } catch (Exception e) {
            throw new IOException("Communication error", e);
        }
    }

    /*
     * Communication helper
     */

    private void checkConnection() throws IOException {
        // Only reads the context's flag; no request is sent to the server.
        if (!clientContext.isConnected()) {
            throw new IOException("No connection with server");
        }
    }

    private void checkCommunicationResponse() throws IOException {
        // The controller is shared by all calls, so after a failure its reason and text are
        // captured and it is reset before throwing, which keeps the failure from being reported
        // again for the next call.
        if (clientContext.getProtoRpcConnection().rpcController.failed()) {
            final ErrorReason errorReason = clientContext.getProtoRpcConnection().rpcController.errorReason();
            final String errorText = clientContext.getProtoRpcConnection().rpcController.errorText();
            clientContext.getProtoRpcConnection().rpcController.reset();

            throw new IOException(String.format("Communication failed %s : %s", errorReason, errorText));
        }
    }
}
