/*
 * Plugin settings that can turn themselves into a byte array through encode.
 */
package com.norlator.tworkbench.ttman.server.api;

public interface IPluginConfiguration {
  public byte[] encode();
}
