/*
 * Wraps a LogoutSessionRequest as a request task whose timer, once started, fires after 30 seconds
 * instead of the default 15.
 */
package com.vmware.vdi.agent.standalone.desktopTask;

import com.vmware.vdi.agent.common.message.LogoutSessionRequest;
import com.vmware.vdi.agent.standalone.DesktopHandler;

public class LogoutSessionTask extends DesktopRequestTask {

	public LogoutSessionTask(DesktopHandler handler, LogoutSessionRequest request) {
		super(handler, request);
        setTimeoutSec(LOGOUT_SESSION_TASK_TIMEOUT_SECS);
	}

}
