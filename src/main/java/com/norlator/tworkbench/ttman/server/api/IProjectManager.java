package com.norlator.tworkbench.ttman.server.api;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface IProjectManager {
  
  /**
   * Publishes a project to the server.
   * 
   * @param projectName  Optional. This string may be used by the server to identify the project to be published.
   * @param repositoryLocation  The location of the project to be published.
   * @param options  Project options.
   * @return The project key.
   * @throws IOException if an communication error (invalid server, wrong port...) occurred
   */
  String publishProject(String projectName, File repositoryLocation, int options) throws IOException;

  void deleteProject(String name) throws IOException;

  List<String> listProjects() throws IOException;

  /**
   * Deprecated variant without a project name; prefer publishProject(String, File, int).
   */
  @Deprecated
  String publishProject(File project, int options) throws IOException;
}
