/*
 * Wraps a MessageBoxRequest as a request task with the default 15-second timeout.
 */
package com.vmware.vdi.agent.standalone.desktopTask;

import com.vmware.vdi.agent.common.message.MessageBoxRequest;
import com.vmware.vdi.agent.standalone.DesktopHandler;

public class MessageBoxTask extends DesktopRequestTask {

	public MessageBoxTask(DesktopHandler handler, MessageBoxRequest request) {
		super(handler, request);
	}
}
