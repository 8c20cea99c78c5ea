/*
 * Wraps a shadow session request and keeps it under its own type. This lets getRequest return it,
 * and getUserName read its userName field, without casting the BrokerAgentRequest stored by the
 * base class.
 */
package com.vmware.vdi.agent.standalone.desktopTask;

import com.vmware.vdi.agent.common.message.StartShadowSessionRequest;
import com.vmware.vdi.agent.standalone.DesktopHandler;

public class StartShadowSessionTask extends DesktopRequestTask {
    
	@SuppressWarnings("unused")
	private static final String START_SHADOW_SESSION = "START_SHADOW_SESSION";
	private StartShadowSessionRequest request;
	
    public StartShadowSessionTask(DesktopHandler handler, 
    		                      StartShadowSessionRequest sssr) {
    	super(handler, sssr);
    	this.request = sssr;
    }
    
    public StartShadowSessionRequest getRequest(){
    	return this.request;
    }
    
    public String getUserName(){
    	return this.request.userName;
    }
}
