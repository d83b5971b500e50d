/*
 * Each test plays one side of a wire protocol by hand on loopback and checks how the client's
 * classes on the other side behave. peer() accepts a single connection on a port the system
 * chooses and runs the given PeerAction on its own thread. It completes the future with the
 * action's result or exception, so a test can later compare what the peer received with what the
 * client sent. The cases check refusal of unsafe paths, zip publishing and its start-up errors,
 * log-packet reassembly, and how flows open, fail and carry messages.
 */
package com.norlator.tworkbench.ttman.server;

import static org.junit.Assert.*;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.googlecode.protobuf.socketrpc.RpcConnectionFactory;
import com.googlecode.protobuf.socketrpc.SocketRpcProtos.Request;
import com.norlator.tworkbench.ttman.server.api.EmptyExecutionHandler;
import com.norlator.tworkbench.ttman.server.api.IProjectPublisher;
import com.norlator.tworkbench.ttman.server.api.ProjectPublisherFactory;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionRequestHandler.ExecutionRequestHandlerService;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.ExecutionService;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServer.VersionRequest;
import com.norlator.tworkbench.ttman.server.api.protocol.ExecutionServerMessages.TestCase;
import com.norlator.tworkbench.ttman.server.impl.client.LogFileHandler;
import com.norlator.tworkbench.ttman.server.impl.client.RemoteExecutionClient;
import com.norlator.tworkbench.ttman.server.impl.client.sync.SyncClient;
import com.norlator.tworkbench.ttman.server.impl.client.sync.SyncConstants;
import com.norlator.tworkbench.ttman.server.impl.client.sync.SyncUtil;
import com.norlator.tworkbench.ttman.server.impl.connection.BaseTTmanRpcConnectionFactory.Direction;
import com.norlator.tworkbench.ttman.server.impl.connection.SocketChannel;
import com.norlator.tworkbench.ttman.server.impl.connection.SocketClientConnectionDispatcher;
import com.norlator.tworkbench.ttman.server.impl.connection.TTmanRpcConnectionFactory;
import com.norlator.tworkbench.ttman.server.impl.rpc.proto.ChannelRpcController;
import com.norlator.tworkbench.ttman.server.impl.rpc.proto.FullDuplexProtobufRPC;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/** Parts that move data without an execution server: sync, raw publishing, log packets, channels. */
public class TransferTest {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /** Runs peer on the one connection the returned server socket accepts. */
    static ServerSocket peer(PeerAction peer, CompletableFuture<Object> result) throws IOException {
        // Port 0 lets the system choose the port and callers read it back from getLocalPort();
        // binding to loopback keeps the listener local, and a backlog of 1 suffices because only
        // one connection is ever accepted.
        ServerSocket serverSocket = new ServerSocket(0, 1, LOOPBACK);
        new Thread(() -> {
            // The accepted socket closes as soon as the action returns, so a peer ends the
            // connection simply by returning; the cut-connection tests rely on this to make the
            // client's next read fail.
            try (Socket socket = serverSocket.accept()) {
                result.complete(peer.run(socket));
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        }).start();
        return serverSocket;
    }

    interface PeerAction {
        Object run(Socket socket) throws Exception;
    }

    @Test
    public void syncRefusesPathsOutsideTheProject() throws Exception {
        File root = tmp.newFolder("root");
        CompletableFuture<Object> server = new CompletableFuture<>();
        // The peer acts as the sync server: after the handshake it consumes the folder name and
        // folder list the client sends, then tells the client to receive a file named ../evil.txt,
        // which would resolve next to root.
        try (ServerSocket serverSocket = peer(socket -> {
            CodedInputStream in = CodedInputStream.newInstance(socket.getInputStream());
            CodedOutputStream out = CodedOutputStream.newInstance(socket.getOutputStream());
            SyncUtil.handshake(in, out, "client");
            SyncUtil.checkTag(in, SyncConstants.TAG_FOLDER_NAME);
            in.readString();
            SyncUtil.checkTag(in, SyncConstants.TAG_FOLDER_LIST);
            in.readInt32();
            out.writeString(SyncConstants.TAG_RECEIVE_FILE, "../evil.txt");
            out.flush();
            return in.isAtEnd();
        }, server)) {
            new SyncClient().sync(root, new SocketChannel(new Socket(LOOPBACK, serverSocket.getLocalPort())));
            fail("file outside the project accepted");
        } catch (IOException e) {
            // Only an IOException whose message contains outside passes; any other exception type
            // escapes the catch and fails the test.
            assertTrue(e.getMessage(), e.getMessage().contains("outside"));
        }
        // The refusal must come before any write, since root's parent is exactly where ../evil.txt
        // would have been created.
        assertFalse(new File(root.getParentFile(), "evil.txt").exists());
    }

    @Test
    public void rawPublisherServesZipOfTheProject() throws Exception {
        File project = tmp.newFolder("demo");
        Files.write(new File(project, "a.txt").toPath(), "content".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the publisher choose its port; the port actually used is visible only in the
        // URI that publish() returns.
        IProjectPublisher publisher = ProjectPublisherFactory.createRawProjectPublisher(project, LOOPBACK, 0);
        URI uri = publisher.publish();
        Matcher port = Pattern.compile("^ttcn-prj:tt-raw://[^:]+:(\\d+)!demo$").matcher(uri.toString());
        assertTrue(uri.toString(), port.matches());
        List<String> entries = new ArrayList<>();
        // Connecting to the published port yields the zip stream directly, with no request sent
        // first; entries are read until getNextEntry gives null.
        try (Socket socket = new Socket(LOOPBACK, Integer.parseInt(port.group(1)));
                ZipInputStream zip = new ZipInputStream(socket.getInputStream())) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // A file is recorded as name=content and a folder by its name alone, so the check
                // below sees both the demo/ prefix and the bytes of a.txt.
                entries.add(entry.getName() + (entry.isDirectory() ? "" : "=" + new String(zip.readAllBytes(), StandardCharsets.UTF_8)));
            }
        } finally {
            // shutdown() sits in finally so the publisher's listener stops even when reading the
            // zip fails.
            publisher.shutdown();
        }
        assertTrue(entries.toString(), entries.contains("demo/a.txt=content"));
        // The publisher must leave something in a ProjectPublisher folder under the system temp
        // directory; if that folder is missing, list() gives null and the test fails with a
        // NullPointerException.
        assertTrue(new File(System.getProperty("java.io.tmpdir"), "ProjectPublisher").list().length > 0);
        // Holding a port open with another server socket makes the publisher's bind fail, and
        // publish() must then throw IOException rather than return a URI.
        try (ServerSocket busy = new ServerSocket(0, 1, LOOPBACK)) {
            ProjectPublisherFactory.createRawProjectPublisher(project, LOOPBACK, busy.getLocalPort()).publish();
            fail("publisher started on a busy port");
        } catch (IOException e) {
            // expected
        }
        try {
            // Publishing a folder that does not exist must fail at publish() with a message saying
            // so.
            ProjectPublisherFactory.createRawProjectPublisher(new File(tmp.getRoot(), "missing"), LOOPBACK, 0).publish();
            fail("missing project published");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("does not exist"));
        }
    }

    @Test
    public void logFileHandlerReassemblesPacketsAndStopsAtAnError() throws Exception {
        LogFileHandler handler = new LogFileHandler(new EmptyExecutionHandler(), new RemoteExecutionClient());
        File log = new File(tmp.getRoot(), "log.tlz");
        // The third argument is true while more packets follow and false on the last one, the same
        // way the server's packet sender sets hasNext.
        handler.saveLogPacket(log.getPath(), 0, true, "first ".getBytes(), null);
        handler.saveLogPacket(log.getPath(), 1, false, "second".getBytes(), null);
        // Packets 0 and 1 are appended in id order with no separator between them, giving first
        // second.
        assertEquals("first second", new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));

        File broken = new File(tmp.getRoot(), "broken.tlz");
        handler.saveLogPacket(broken.getPath(), 0, true, "kept".getBytes(), null);
        // A packet that carries an error text is dropped together with every packet after it: only
        // kept reaches the file, and the error packet's promise of more packets does not change
        // that.
        handler.saveLogPacket(broken.getPath(), 1, true, "lost".getBytes(), "server failed");
        handler.saveLogPacket(broken.getPath(), 2, false, "ignored".getBytes(), null);
        assertEquals("kept", new String(Files.readAllBytes(broken.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void connectionFactoryOpensFlowAndExchangesMessages() throws Exception {
        CompletableFuture<Object> peer = new CompletableFuture<>();
        // The peer answers the opening of a flow: it reads the 4-byte magic number and the 4-byte
        // flow id as big-endian ints, accepts with status byte 1, then reads one length-delimited
        // TestCase and replies with the same module and the name reply.
        try (ServerSocket serverSocket = peer(socket -> {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int magic = in.readInt();
            int flow = in.readInt();
            OutputStream out = socket.getOutputStream();
            out.write(1);
            TestCase request = TestCase.parseDelimitedFrom(in);
            TestCase.newBuilder().setModule(request.getModule()).setName("reply").build().writeDelimitedTo(out);
            // The peer returns what it read, so the test can check the header and the request
            // after the exchange.
            return magic + " " + flow + " " + request.getName();
        }, peer); TTmanRpcConnectionFactory factory = new TTmanRpcConnectionFactory(7,
                new SocketClientConnectionDispatcher(LOOPBACK, serverSocket.getLocalPort()), Direction.SEND)) {
            // createConnection performs the flow opening, so a refusal surfaces here, as the
            // second half of this test shows.
            RpcConnectionFactory.Connection connection = factory.createConnection();
            connection.sendProtoMessage(TestCase.newBuilder().setModule("M").setName("request").build());
            TestCase.Builder reply = TestCase.newBuilder();
            connection.receiveProtoMessage(reply);
            assertEquals("M", reply.getModule());
            assertEquals("reply", reply.getName());
            // The peer must have seen the dispatcher's magic number, then 7 from the factory's
            // first argument, then the request name; a dispatcher built with null and 0 is created
            // only to read MAGIC_NUMBER.
            assertEquals(new SocketClientConnectionDispatcher(null, 0).MAGIC_NUMBER + " 7 request",
                    peer.get(10, TimeUnit.SECONDS));
        }

        CompletableFuture<Object> refusing = new CompletableFuture<>();
        // This peer reads the 8 header bytes and refuses with status byte 0, which
        // createConnection must turn into an IOException naming flow 8.
        try (ServerSocket serverSocket = peer(socket -> {
            InputStream in = socket.getInputStream();
            in.readNBytes(8);
            socket.getOutputStream().write(0);
            return null;
        }, refusing); TTmanRpcConnectionFactory factory = new TTmanRpcConnectionFactory(8,
                new SocketClientConnectionDispatcher(LOOPBACK, serverSocket.getLocalPort()), Direction.SEND)) {
            factory.createConnection();
            fail("refused flow connected");
        } catch (IOException e) {
            assertEquals("Could not connect to service 8", e.getMessage());
        }
    }

    @Test
    public void brokenConnectionsFailTheCall() throws Exception {
        CompletableFuture<Object> closing = new CompletableFuture<>();
        // This peer reads the header and closes without sending a status byte; the client must
        // report end of stream with the same message as an explicit refusal.
        try (ServerSocket serverSocket = peer(socket -> socket.getInputStream().readNBytes(8), closing)) {
            new SocketClientConnectionDispatcher(LOOPBACK, serverSocket.getLocalPort()).connectToChannel(9);
            fail("connected without a status byte");
        } catch (IOException e) {
            assertEquals("Could not connect to service 9", e.getMessage());
        }

        CompletableFuture<Object> cutting = new CompletableFuture<>();
        try (ServerSocket serverSocket = peer(socket -> {
            socket.getInputStream().readNBytes(8);
            // Status 1 accepts flow 9; then the varint length 10 announces a ten-byte message, but
            // only the bytes 1 and 2 follow before the peer returns and its socket closes.
            socket.getOutputStream().write(new byte[] {1, 10, 1, 2});
            return null;
        }, cutting); TTmanRpcConnectionFactory factory = new TTmanRpcConnectionFactory(9,
                new SocketClientConnectionDispatcher(LOOPBACK, serverSocket.getLocalPort()), Direction.SEND)) {
            RpcConnectionFactory.Connection connection = factory.createConnection();
            try {
                // Reading the truncated message must throw IOException rather than return a partly
                // filled TestCase.
                connection.receiveProtoMessage(TestCase.newBuilder());
                fail("cut reply accepted");
            } catch (IOException e) {
                // expected
            }
            try {
                // The test expects the connection to be unusable after the failed read, so a later
                // send must throw as well.
                connection.sendProtoMessage(TestCase.newBuilder().setName("lost").build());
                fail("send over a closed connection succeeded");
            } catch (IOException e) {
                // expected
            }
        }
    }

    @Test
    public void callAnsweredWithoutPayloadReturnsNull() throws Exception {
        CompletableFuture<Object> peer = new CompletableFuture<>();
        try (ServerSocket serverSocket = peer(socket -> {
            InputStream in = socket.getInputStream();
            // Bytes equal to 255 are skipped as keep-alives; the first other byte begins a varint
            // that is read and discarded, and a length-delimited socket-rpc Request follows, whose
            // method name the peer keeps.
            int type = in.read();
            while (type == 255) { // keep-alives
                type = in.read();
            }
            CodedInputStream.readRawVarint32(type, in);
            String method = Request.parseDelimitedFrom(in).getMethodName();
            socket.getOutputStream().write(new byte[] {(byte) 0xC8, 1, 0}); // an empty response
            // Draining until end of stream keeps the peer's socket open until rpc.shutdown()
            // closes the client side; returning earlier would close the connection while the
            // client still uses it.
            while (in.read() != -1) {
                // until the client closes
            }
            return method;
        }, peer)) {
            // The local service is a proxy that answers every call with null; only the callback
            // side is exercised, where version() goes to the peer and its empty answer must come
            // back as null.
            FullDuplexProtobufRPC<ExecutionRequestHandlerService.BlockingInterface, ExecutionService.BlockingInterface> rpc =
                    new FullDuplexProtobufRPC<>(new SocketChannel(new Socket(LOOPBACK, serverSocket.getLocalPort())),
                            (ExecutionRequestHandlerService.BlockingInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                                    new Class<?>[] {ExecutionRequestHandlerService.BlockingInterface.class}, (p, m, a) -> null),
                            ExecutionRequestHandlerService.BlockingInterface.class, ExecutionService.BlockingInterface.class);
            rpc.start();
            assertNull(rpc.getCallbackInterface().version(new ChannelRpcController(), VersionRequest.getDefaultInstance()));
            rpc.shutdown();
            // The peer's result proves the call went out under the method name version.
            assertEquals("version", peer.get(10, TimeUnit.SECONDS));
        }
    }
}
