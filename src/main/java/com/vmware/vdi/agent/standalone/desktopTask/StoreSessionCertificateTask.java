/*
 * Wraps a StoreSessionCertificateRequest as a request task with the default 15-second timeout.
 */
package com.vmware.vdi.agent.standalone.desktopTask;

import com.vmware.vdi.agent.common.message.StoreSessionCertificateRequest;
import com.vmware.vdi.agent.standalone.DesktopHandler;

public class StoreSessionCertificateTask extends DesktopRequestTask {

	public StoreSessionCertificateTask(DesktopHandler handler,
			StoreSessionCertificateRequest request) {
		super(handler, request);
	}

}
