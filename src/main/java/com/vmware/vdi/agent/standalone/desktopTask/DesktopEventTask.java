/*
 * Holds the id of the desktop an event refers to. The id stays 0 when the no-argument constructor
 * is used and no subclass calls setDesktopId.
 */
package com.vmware.vdi.agent.standalone.desktopTask;

public class DesktopEventTask {
	private long desktopId = 0;
	/**
	 * Only ever assigned here and private, so isConcurrent always returns false for events.
	 */
	private boolean concurrent = false;

	public DesktopEventTask() {
		super();
	}

	public DesktopEventTask(long desktopId) {
		super();
		this.desktopId = desktopId;
	}

	protected void setDesktopId(long desktopId) {
		this.desktopId = desktopId;
	}

	public long getDesktopId() {
		return desktopId;
	}

	public boolean isConcurrent() {
		return concurrent;
	}
}
