/*
 * Wraps a LockAcknowledgeRequest as a request task with the default 15-second timeout and no
 * concurrent flag.
 */
package com.vmware.vdi.agent.standalone.desktopTask;

import com.vmware.vdi.agent.common.message.LockAcknowledgeRequest;
import com.vmware.vdi.agent.standalone.DesktopHandler;

public class LockAcknowledgeTask extends DesktopRequestTask {
	public LockAcknowledgeTask(DesktopHandler handler, LockAcknowledgeRequest jmsRequest) {
		super(handler, jmsRequest);
	}
}
