/*
 * Wraps a KillSessionRequest as a request task whose timer, once started, fires after 30 seconds
 * instead of the default 15.
 */
package com.vmware.vdi.agent.standalone.desktopTask;

import com.vmware.vdi.agent.common.message.KillSessionRequest;
import com.vmware.vdi.agent.standalone.DesktopHandler;

public class KillSessionTask extends DesktopRequestTask {

	public KillSessionTask(DesktopHandler handler, KillSessionRequest request) {
		super(handler, request);
        setTimeoutSec(KILL_SESSION_TASK_TIMEOUT_SECS);        
	}

}
