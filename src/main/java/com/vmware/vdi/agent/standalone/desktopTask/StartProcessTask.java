/*
 * Wraps a StartProcessRequest as a request task with the default 15-second timeout.
 */
package com.vmware.vdi.agent.standalone.desktopTask;

import com.vmware.vdi.agent.common.message.StartProcessRequest;
import com.vmware.vdi.agent.standalone.DesktopHandler;

public class StartProcessTask extends DesktopRequestTask {

	public StartProcessTask(DesktopHandler handler, StartProcessRequest request) {
		super(handler, request);
	}
}
