/*
 * Wraps an account lookup response as a request task and keeps it under its own type. This lets
 * getMessage return it without casting the BrokerAgentRequest stored by the base class.
 */
package com.vmware.vdi.agent.standalone.desktopTask;

import com.vmware.vdi.agent.common.message.LookupAccountInfoResponse;
import com.vmware.vdi.agent.standalone.DesktopHandler;

public class LookupAccountResponseTask extends DesktopRequestTask {
	@SuppressWarnings("unused")
	private static final String LOOKUP_ACCOUNT_INFO =  "LOOKUP_ACCOUNT_INFO";
	private LookupAccountInfoResponse lkr;
	
	public LookupAccountResponseTask(DesktopHandler handler, 
			                         LookupAccountInfoResponse message) {
		super(handler, message);
		lkr = message;
	}
	
	public LookupAccountInfoResponse getMessage() {
		return lkr;
	}
}
