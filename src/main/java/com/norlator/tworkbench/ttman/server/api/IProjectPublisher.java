package com.norlator.tworkbench.ttman.server.api;

import java.io.IOException;
import java.net.URI;

/**
 * Call shutdown once the publisher is no longer needed so it can release its resources.
 */
public interface IProjectPublisher {
  /** Raw git repository over ssh. */
  public final static String RAW_PROTOCOL    = "tt-raw";
  /** Sync git repository over ssh. */
  public final static String SYNC_PROTOCOL   = "tt-sync";
  /** Local ttcn project. */
  public final static String TTCN_PROJECT_PROTOCOL = "ttcn-prj";

  /** Git repository over the supported protocol. */
  public final static String GIT_PROTOCOL    = "git";
  /** Git repository over http. */
  public final static String GIT_OVER_HTTP_PROTOCOL    = "git+http";
  /** Git repository over https. */
  public final static String GIT_OVER_HTTPS_PROTOCOL   = "git+https";
  
  /**
   * Publishes the repository behind this publisher.
   * @return The location of the project to be published.
   * @throws IOException  If the publication failed due to I/O errors.
   */
  URI publish() throws IOException;
  
  /**
   * Should be called when this publisher is no longer used to clean up
   * resources.
   */
  void shutdown();
}
