/*
 * Desktop event tagged with a type string supplied by the caller, which is stored unchanged and
 * returned by getEventType.
 */
package com.vmware.vdi.agent.standalone.desktopTask;

public class DesktopTimeoutEvent extends DesktopEventTask {
	private String eventType;

	public DesktopTimeoutEvent(String type ,  long desktopId) {
		super(desktopId);
		eventType = type;
	}

	public String getEventType() {
		return eventType;
	}
}
