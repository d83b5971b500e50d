// Stand-in for the test device that TTmanExampleClient commands (a device, not to be had here):
// it listens on port 9376 and prints every command list it receives.
package com.norlator.tworkbench.ttman.server.standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TestDeviceStandIn implements Closeable {

    public static final int PORT = 9376;

    private final ServerSocket serverSocket;

    /** Usage: TestDeviceStandIn [port] */
    public static void main(String[] args) throws IOException {
        TestDeviceStandIn device = new TestDeviceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : PORT, System.out);
        System.out.println("Test device stand-in listening on port " + device.serverSocket.getLocalPort());
    }

    public TestDeviceStandIn(int port, PrintStream out) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try (Socket socket = serverSocket.accept()) {
                    Object command = new ObjectInputStream(socket.getInputStream()).readObject();
                    out.println("device command: " + command);
                } catch (ClassNotFoundException e) {
                    out.println("device command unreadable: " + e);
                } catch (IOException e) {
                    if (serverSocket.isClosed()) {
                        return;
                    }
                    out.println("device connection failed: " + e);
                }
            }
        }, "test device stand-in").start();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
