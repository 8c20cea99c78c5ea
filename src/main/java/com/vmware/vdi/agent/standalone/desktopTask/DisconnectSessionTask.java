/*
 * Wraps a disconnect request and works out, once at construction, which connection result to
 * report when the session closes.
 */
package com.vmware.vdi.agent.standalone.desktopTask;

import com.vmware.vdi.agent.common.message.DisconnectSessionRequest;
import com.vmware.vdi.agent.standalone.DesktopHandler;
import com.vmware.vdi.agent.standalone.blastServer.BlastIPCRequestFactory.VDPConnectionResult;

public class DisconnectSessionTask extends DesktopRequestTask {
	private final static String DISCONNECT_FOR_RECONNECT = "DISCONNECT_FOR_RECONNECT";
	private final VDPConnectionResult closeReason;

	public DisconnectSessionTask(DesktopHandler handler,
			DisconnectSessionRequest request) {
		super(handler, request);

		// The match ignores case, so "disconnect_for_reconnect" also selects the reconnect result.
		// Any other reason becomes an admin manual disconnect, and a null reason throws
		// NullPointerException.
		if (request.disconnectReason.equalsIgnoreCase(DISCONNECT_FOR_RECONNECT)) {
			closeReason = VDPConnectionResult.VDPCONNECT_SERVER_DISCONNECTED_RECONNECT;
		} else {
			closeReason = VDPConnectionResult.VDPCONNECT_SERVER_DISCONNECTED_ADMIN_MANUAL;
		}
	}

	public VDPConnectionResult getCloseReason() {
		return closeReason;
	}
}
