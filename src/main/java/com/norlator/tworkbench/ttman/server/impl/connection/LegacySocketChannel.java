package com.norlator.tworkbench.ttman.server.impl.connection;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/** Socket channel whose input stream first replays an already consumed int. */
public class LegacySocketChannel extends SocketChannel {
    /**
     * Replays the four bytes someone has already read from the socket; getInputStream returns this
     * stream instead of the socket's own.
     */
    private InputStream prefixedInputStream;

    public LegacySocketChannel(Socket sock, int readBytes) throws IOException {
        super(sock);
        // write back the bytes that were already consumed from the socket
        byte[] buffer = new byte[4];
        // High byte first, the same order writeInt uses, so 0x01020304 is replayed as 01 02 03 04.
        buffer[0] = (byte) (readBytes >> 24 & 0xff);
        buffer[1] = (byte) (readBytes >> 16 & 0xff);
        buffer[2] = (byte) (readBytes >> 8 & 0xff);
        buffer[3] = (byte) (readBytes & 0xff);
        InputStream origInputStream = sock.getInputStream();
        prefixedInputStream = new PrefixedInputStream(origInputStream, buffer);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return prefixedInputStream;
    }
}
