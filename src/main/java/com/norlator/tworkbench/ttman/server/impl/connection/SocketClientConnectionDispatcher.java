/*
 * Opens a client channel by connecting a new socket to a fixed host and port, sending a handshake,
 * and waiting for one status byte. The handshake is two four-byte ints written by writeInt, first
 * the magic number and then the requested flow id. A refusal closes the socket and throws;
 * otherwise the open socket is wrapped as a SocketChannel.
 */
package com.norlator.tworkbench.ttman.server.impl.connection;

import com.norlator.tworkbench.ttman.server.api.channel.Channel;
import com.norlator.tworkbench.ttman.server.api.channel.ClientChannelDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/** Dispatches channels through sockets. */
public class SocketClientConnectionDispatcher implements ClientChannelDispatcher {
    /**
     * Sent as the first four bytes of every handshake, ahead of the flow id.
     */
    public int MAGIC_NUMBER = -84157254;
    private InetAddress serverHost;
    private int serverPort;

    public SocketClientConnectionDispatcher(InetAddress serverHost, int serverPort) {
        this.serverHost = serverHost;
        this.serverPort = serverPort;
    }

    @Override
    public Channel connectToChannel(int flowId) throws IOException {
        // The socket is created before the try, so if connecting fails there is no socket left to
        // close.
        Socket socket = new Socket(serverHost, serverPort);
        try {
            OutputStream os = socket.getOutputStream();
            InputStream is = socket.getInputStream();
            writeInt(MAGIC_NUMBER, os);
            writeInt(flowId, os);

            // A 0 byte is a refusal, and so is -1 at end of stream. Any other value yields a
            // channel.
            int status = is.read();
            // The status byte is read only after both ints are written, so the reply always
            // follows the full handshake.
            if (status == 0 || status == -1) {
                socket.close();
                throw new IOException("Could not connect to service " + flowId);
            } else {
                return new SocketChannel(socket);
            }
        } catch (IOException e) {
            // Any IOException in the handshake closes the socket before rethrowing. The refusal
            // path also lands here and closes the socket a second time, which Socket.close
            // ignores.
            socket.close();
            throw e;
        }
    }

    /**
     * Writes the value high byte first; e.g. 0x01020304 goes out as 01 02 03 04.
     */
    private void writeInt(int value, OutputStream os) throws IOException {
        // The shift keeps the sign, so the mask is what trims each part to 8 bits; for -1 every
        // byte comes out as 0xff.
        int byte1 = (value >> 24) & 0xff;
        int byte2 = (value >> 16) & 0xff;
        int byte3 = (value >> 8) & 0xff;
        int byte4 = value & 0xff;
        os.write(byte1);
        os.write(byte2);
        os.write(byte3);
        os.write(byte4);
    }
}
