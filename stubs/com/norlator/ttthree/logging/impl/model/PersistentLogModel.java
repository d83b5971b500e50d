// Stand-in for the logging library (not available): the log model the client fills from the
// server's live log.
package com.norlator.ttthree.logging.impl.model;

import com.norlator.ttthree.logging.IPersistentLogModel;
import com.norlator.ttthree.logging.events.ILogEvent;
import com.norlator.ttthree.logging.impl.binary.BaseBinaryDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps the events and attachments it is given, in memory. */
public class PersistentLogModel implements IPersistentLogModel {

    private final BaseBinaryDecoder decoder;
    private final ILogEventProcessor processor;
    private final List<ILogEvent> events = new ArrayList<>();
    private final Map<String, File> attachments = new LinkedHashMap<>();

    public PersistentLogModel(long id, BaseBinaryDecoder decoder, ILogEventProcessor processor) {
        this.decoder = decoder;
        this.processor = processor;
        processor.setLogModel(this);
    }

    @Override
    public synchronized void addLogEvent(byte[] rawEvent) {
        ILogEvent event = decoder.decode(rawEvent);
        processor.process(event);
        events.add(event);
    }

    @Override
    public synchronized void addAttachment(String originalPath, String description, File content) {
        attachments.put(originalPath, content);
    }

    @Override
    public synchronized int size() {
        return events.size();
    }

    @Override
    public void flush() {
    }

    public void logComplete() {
        // everything is kept in memory already; nothing is left to finish
    }

    @Override
    public synchronized void dispose() {
        events.clear();
        attachments.clear();
    }
}
