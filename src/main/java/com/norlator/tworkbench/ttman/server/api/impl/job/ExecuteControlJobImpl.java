/*
 * Top-level CONTROL job with no parent that runs a module's control part. It keeps the module name
 * and collects child jobs through the base class.
 */
package com.norlator.tworkbench.ttman.server.api.impl.job;

import com.norlator.ttthree.logging.IPersistentLogModel;
import com.norlator.tworkbench.ttman.server.api.ExecuteControlJob;
import com.norlator.tworkbench.ttman.server.api.JobKind;

public class ExecuteControlJobImpl extends BatchExecuteJobImpl implements ExecuteControlJob {

	protected String module;

	public ExecuteControlJobImpl(String id, String sessionId, String module, IPersistentLogModel rootLogModel) {
		// Derives the name from the module; for example, module M gives "Execute control part of
		// module M".
		this(id, sessionId, "Execute control part of module " + module, module,rootLogModel);
	}

	public ExecuteControlJobImpl(String id, String sessionId, String name, String module, IPersistentLogModel rootLogModel) {
		super(JobKind.CONTROL, name, id, sessionId, null, rootLogModel);
		this.module = module;
	}

	@Override
	public String getModule() {
		return module;
	}

}
