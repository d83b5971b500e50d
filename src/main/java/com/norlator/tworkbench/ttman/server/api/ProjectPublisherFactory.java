/*
 * Builds raw project publishers and gives every publisher it makes one shared temporary directory
 * for its archives. The directory is created lazily under a lock on the class with a second null
 * check, so concurrent first calls create it only once and later calls reuse the stored File.
 */
package com.norlator.tworkbench.ttman.server.api;

import com.norlator.tworkbench.ttman.server.impl.client.RawProjectPublisher;
import com.norlator.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

public class ProjectPublisherFactory {

  private static final String PROJECT_PUBLISHER_TMP_DIR_NAME = "ProjectPublisher";

  private static File tmpDir;

  /**
   * Hands over the shared temporary directory, created on the first call.
   */
  public static IProjectPublisher createRawProjectPublisher(File sourcePrj, InetAddress address, int port) {
    RawProjectPublisher rawProjectPublisher = new RawProjectPublisher(sourcePrj, address, port);
    rawProjectPublisher.setTempDir(getTmpDir());
    return rawProjectPublisher;
  }

  protected static File getTmpDir() {
    if (tmpDir == null) {
      synchronized (ProjectPublisherFactory.class) {
        if (tmpDir == null) {
          try {
            tmpDir = FileUtil.createNamedTmpDir(PROJECT_PUBLISHER_TMP_DIR_NAME);
            tmpDir.deleteOnExit();
          } catch (IOException e) {
            // On failure tmpDir stays null, so the next call tries again; the unchecked exception
            // lets callers skip declaring IOException.
            throw new RuntimeException("Unable to create " + PROJECT_PUBLISHER_TMP_DIR_NAME + " temporary dir!", e);
          }
        }
      }
    }
    return tmpDir;
  }

}
