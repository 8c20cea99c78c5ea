/*
 * Start-session request task with a 50-second timeout. Its public fields hold timing marks and a
 * flag that other code fills in, and they all start at zero or false here.
 */
package com.vmware.vdi.agent.standalone.desktopTask;

import com.vmware.vdi.agent.common.message.StartSessionRequest;
import com.vmware.vdi.agent.standalone.DesktopHandler;

public class StartSessionTask extends DesktopRequestTask {

	public long startSessionBegin = 0;
	public long scriptBegin = 0;
	public long scriptEnd = 0;
	public long protocolBegin = 0;
	public long protocolEnd = 0;
	public boolean startCDRServer = false;

	public StartSessionTask(DesktopHandler handler, StartSessionRequest request) {
		super(handler, request);
        setTimeoutSec(START_SESSION_TASK_TIMEOUT_SECS);        
	}
}
