/*
 * Wraps a ConfigureSessionRequest as a desktop request task for its handler. It keeps the base
 * class's default 15-second timeout because none is set here.
 */
package com.vmware.vdi.agent.standalone.desktopTask;

import com.vmware.vdi.agent.common.message.ConfigureSessionRequest;
import com.vmware.vdi.agent.standalone.DesktopHandler;
import com.vmware.vdi.logger.Logger;

public class ConfigureSessionTask extends DesktopRequestTask {
	private static Logger log = Logger.getLogger(ConfigureSessionTask.class);
	public ConfigureSessionTask(DesktopHandler handler,
			ConfigureSessionRequest request) {
		super(handler, request);
	}
}
