package com.norlator.tworkbench.ttman.server.api;

import com.norlator.tworkbench.ttman.server.impl.client.RemoteExecutionClient;

import java.io.IOException;
import java.net.InetAddress;

/**
 * This is a factory that creates local and remote server instances.
 */
public class ExecutionServerFactory {
  /**
   * Shared by all instances; createLocalServer on any instance delegates to it.
   */
  private static ExecutionServerFactory serverFactory = null;

  /**
   * Installs the delegate for local servers; passing null makes createLocalServer fail again.
   */
  public static void setServerFactory(ExecutionServerFactory serverFactory) {
    ExecutionServerFactory.serverFactory = serverFactory;
  }

  public IExecutionServer createLocalServer(IExecutionHandler handler) throws IOException {
    // Without an installed factory a local server cannot be built here.
    if (serverFactory == null)
      throw new IOException("Cannot create local server");
    return serverFactory.createLocalServer(handler);
  }
  
  /**
   * Always throws: a local server needs an execution handler.
   */
  public IExecutionBase createLocalServer() throws IOException {
    throw new IOException("Cannot create local server without execution handler");
  }

  public IExecutionServer createClient() throws IOException {
    return new RemoteExecutionClient();
  }

  /** 
   * Creates a new client. 
   */
  @Deprecated
  public IExecutionServer createClient(InetAddress bindAddress, int portNumber) throws IOException {
    // This deprecated path always creates a client in test case execution mode.
    return new RemoteExecutionClient(bindAddress, portNumber, ExecutionServerMode.TC_EXECUTION);
  }
  
  /**
   * Creates a new client for campaign execution operations over network.
   * @param bindAddress The network address to connect to.
   * @param portNumber The port to connect to.
   */
  public ICampaignExecution createCampaignClient(InetAddress bindAddress, int portNumber) throws IOException
  {
    // Same client class as the deprecated createClient, but in campaign execution mode.
    return new RemoteExecutionClient(bindAddress, portNumber, ExecutionServerMode.CAMPAIGN_EXECUTION);
  }
}
