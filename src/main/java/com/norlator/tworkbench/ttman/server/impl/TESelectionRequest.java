/*
 * Selection request for a session showing a title, a description and a set of button labels with a
 * default button index, plus a duration.
 */
package com.norlator.tworkbench.ttman.server.impl;

public class TESelectionRequest extends AbstractTERequest {
    private final String title, description;
    private final String[] buttonLabels;
    private final int defaultButtonIndex;
    private final float duration;
    
    public TESelectionRequest(final String sessionId, final String title, final String description, final String[] buttonLabels, final int defaultButtonIndex){
        // The short constructor delegates with Float.POSITIVE_INFINITY as duration.
        this(sessionId, title, description, buttonLabels, defaultButtonIndex, Float.POSITIVE_INFINITY);
    }
    
    public TESelectionRequest(final String sessionId, final String title, final String description, final String[] buttonLabels, final int defaultButtonIndex, final float duration){
        super(sessionId, Kind.selection);
        this.title = title;
        this.description = description;
        // The label array is stored by reference and returned as is by getButtonLabels;
        // defaultButtonIndex is stored without any check against its length.
        this.buttonLabels = buttonLabels;
        this.defaultButtonIndex = defaultButtonIndex;
        this.duration = duration;
    }
    
    public String getTitle(){
        return this.title;
    }
    
    public String getDescription(){
        return this.description;
    }
    
    public String[] getButtonLabels(){
        return this.buttonLabels;
    }
    
    public int getDefaultButtonIndex(){
        return this.defaultButtonIndex;
    }
    
    public float getDuration(){
        return this.duration;
    }
}
