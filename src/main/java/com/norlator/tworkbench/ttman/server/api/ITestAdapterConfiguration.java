/*
 * Describes a test adapter by its jar, class and description, plus plugin settings that encode to
 * bytes.
 */
package com.norlator.tworkbench.ttman.server.api;

public interface ITestAdapterConfiguration {
  public String getAdapterJar();
  public String getAdapterClass();
  public String getAdapterDescription();
  public IPluginConfiguration getPluginConfiguration();
}
