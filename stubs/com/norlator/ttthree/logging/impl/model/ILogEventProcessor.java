// Stand-in for the logging library (not available): the log model the client fills from the
// server's live log.
package com.norlator.ttthree.logging.impl.model;

import com.norlator.ttthree.logging.ILogModelView;
import com.norlator.ttthree.logging.events.ILogEvent;
import com.norlator.ttthree.logging.events.ILogEventAnnotation;

import java.util.List;

/** Sees every event added to a model and may annotate it. */
public interface ILogEventProcessor {

    void setLogModel(ILogModelView logModel);

    List<ILogEventAnnotation> process(ILogEvent logEvent);
}
