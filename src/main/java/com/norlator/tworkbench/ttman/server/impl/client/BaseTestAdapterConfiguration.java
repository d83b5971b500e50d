/*
 * Holds the four settings that describe a test adapter (jar, class, description and plugin
 * configuration) and exposes them through ITestAdapterConfiguration. Values can be given all at
 * once through the four-argument constructor, or filled in one by one through the setters after
 * the no-argument constructor. Each getter returns null until its value has been set.
 */
package com.norlator.tworkbench.ttman.server.impl.client;

import com.norlator.tworkbench.ttman.server.api.IPluginConfiguration;
import com.norlator.tworkbench.ttman.server.api.ITestAdapterConfiguration;

public class BaseTestAdapterConfiguration implements ITestAdapterConfiguration {
    private String adapterJar;

    private String adapterClass;

    private String adapterDescription;

    private IPluginConfiguration pluginConfiguration;

    public BaseTestAdapterConfiguration(final String adapterJar,
            final String adapterClass, final String adapterDescr,
            final IPluginConfiguration pluginConfiguration) {
        this.adapterJar = adapterJar;
        this.adapterClass = adapterClass;
        this.adapterDescription = adapterDescr;
        this.pluginConfiguration = pluginConfiguration;
    }

    /**
     * Leaves every field null, so callers using this form must call the setters before the getters
     * return anything useful.
     */
    public BaseTestAdapterConfiguration() {

    }

    @Override
    public String getAdapterJar() {
        return adapterJar;
    }

    @Override
    public String getAdapterClass() {
        return adapterClass;
    }

    @Override
    public String getAdapterDescription() {
        return adapterDescription;
    }

    @Override
    public IPluginConfiguration getPluginConfiguration() {
        return pluginConfiguration;
    }

    public void setAdapterJar(String adapterJar) {
        this.adapterJar = adapterJar;
    }

    public void setAdapterClass(String adapterClass) {
        this.adapterClass = adapterClass;
    }

    public void setAdapterDescription(String adapterDescr) {
        this.adapterDescription = adapterDescr;
    }

    public void setPluginConfiguration(IPluginConfiguration pluginConfiguration) {
        this.pluginConfiguration = pluginConfiguration;
    }
}
