/*
 * Zips a project directory into a temporary archive and streams it as raw bytes to each client
 * that connects to a server socket. publish checks the directory, builds the archive, binds the
 * socket, starts a background accept thread and returns a URI with host, actual port and project
 * name. shutdown clears a shared flag that the accept loop polls.
 */
package com.norlator.tworkbench.ttman.server.impl.client;

import com.norlator.tworkbench.ttman.server.api.IProjectPublisher;
import com.norlator.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RawProjectPublisher implements IProjectPublisher {

  static final Logger logger = LoggerFactory.getLogger(RawProjectPublisher.class);

  private final File project;
  private final InetAddress address;
  private final int port;

  private File tmpDir;

  private final class PublishThread extends Thread {

    private final ServerSocket ss;
    private File projectArchive;

    private PublishThread(ServerSocket ss, File projectArchive) {
      this.ss = ss;
      this.projectArchive = projectArchive;
    }

    @Override
    public void run() {
      try {
        // The 500 ms accept timeout lets this loop notice shutdown within about half a second even
        // when no client connects.
        while (true) {
          try {
            Socket socket = ss.accept();
            // A client accepted after shutdown is closed without being served, and the loop ends.
            if (run.get()) {
              handleConnection(socket);
            } else {
              socket.close();
              break;
            }
          } catch (SocketTimeoutException e) {
            // accept timed out; stop once shutdown was requested
            if (!run.get()) {
              break;
            }
          }
        }
      } catch (IOException e) {
        // Any other accept failure stops serving, but the server socket is still closed below.
        logger.error("Error publishing project \"{}\"", project, e);
      }
      try {
        ss.close();
      } catch (IOException e) {
        logger.debug("error during close prj \"{}\"", project, e);
      }
    }

    private void handleConnection(Socket socket) {
      // Clients are served one at a time on this thread, so a slow client delays the next;
      // try-with-resources closes the socket and stream even when copying fails.
      try (socket; FileInputStream in = new FileInputStream(projectArchive)) {
        logger.info("Publishing \"{}\" to client {}", project, socket.getRemoteSocketAddress());
        OutputStream out = socket.getOutputStream();
        FileUtil.copy(in, out);
        in.close();
        out.close();
        logger.info("Project \"{}\" published", project);
        socket.close();
      } catch (IOException e) {
        logger.error("Error publishing project \"{}\"", project, e);
      }
    }
  }

  /**
   * Written by shutdown on the caller's thread and read by PublishThread, so an atomic is used to
   * make the change visible.
   */
  private AtomicBoolean run = new AtomicBoolean(true);

  public RawProjectPublisher(File sourcePrj, InetAddress address, int port) {
    this.project = sourcePrj;
    this.address = address;
    this.port = port;
  }

  @Override
  public URI publish() throws IOException {
    logger.info("Publishing project \"{}\"", project);
    if (project == null || !project.exists()) {
      String message = MessageFormat.format("Project \"{0}\" does not exist!", project);
      throw new IOException(message);
    }
    if (!project.isDirectory()) {
      String message = MessageFormat.format("Project path \"{0}\" must be a directory!", project);
      throw new IOException(message);
    }
    // If setTempDir was not called, tmpDir is null and the default temporary-file directory is
    // used.
    File projectArchive = File.createTempFile("RawProjectPublisher", ".zip", tmpDir);
    FileUtil.zipFolder(projectArchive, project, true);
    projectArchive.deleteOnExit();
    ServerSocket ss = createServerSocket();
    Thread publisherThread = new PublishThread(ss, projectArchive);
    publisherThread.start();
    String uri = MessageFormat.format("ttcn-prj:tt-raw://{0}:{1,number,#}!{2}", address.getHostAddress(), ss.getLocalPort(),
        project.getName());
    logger.info("Project \"{}\" published to \"{}\"", project, uri);
    return URI.create(uri);
  }

  private ServerSocket createServerSocket() throws IOException {
    ServerSocket ss = null;
    try {
      // Port 0 binds a free port, which getLocalPort then reports; backlog 0 selects the default
      // queue length.
      ss = new ServerSocket(port, 0, address);
      ss.setSoTimeout(500);
    } catch (IOException e) {
      logger.error("Error initializing publisher for project \"{}\"", project, e);
      throw e;
    }
    return ss;
  }

  @Override
  public void shutdown() {
    logger.info("Shutting down publisher for project \"{}\"", project);
    run.set(false);
  }

  public void setTempDir(File tmpDir) {
    this.tmpDir = tmpDir;
  }

}
