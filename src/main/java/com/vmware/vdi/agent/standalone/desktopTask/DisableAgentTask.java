/*
 * Wraps a DisableRequest as a request task whose timer, once started, fires after 30 seconds
 * instead of the default 15.
 */
package com.vmware.vdi.agent.standalone.desktopTask;

import com.vmware.vdi.agent.common.message.DisableRequest;
import com.vmware.vdi.agent.standalone.DesktopHandler;

public class DisableAgentTask extends DesktopRequestTask {

	public DisableAgentTask(DesktopHandler handler, DisableRequest request) {
		super(handler, request);
        setTimeoutSec(DISABLE_AGENT_TASK_TIMEOUT_SECS);
	}

}
