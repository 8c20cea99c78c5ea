package com.vmware.vdi.agent.standalone;

import com.vmware.vdi.agent.standalone.utility.HelpdeskPlugin;
import com.vmware.vdi.logger.Logger;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

/*
 * The helpdesk side of one desktop: passes the broker's helpdesk requests for the
 * desktop's session to the helpdesk library, with the session's user, display and
 * client information.
 */
public class HelpdeskHandler {
   private static Logger log = Logger.getLogger(HelpdeskHandler.class);

   private String userName = null;
   private String display = null;
   private Map<String, String> clientInfo = null;

   public synchronized void setUserName(String userName) {
      this.userName = userName;
   }

   public synchronized void setDisplay(String display) {
      this.display = display;
   }

   public synchronized void setClientInfo(Map<String, String> clientInfo) {
      this.clientInfo = clientInfo;
   }

   /*
    * Forwards a helpdesk request and returns the library's answer as XML
    * (an <ERROR> element when it fails).
    */
   public String handleRequest(Map<String, ?> params) {
      Map<String, String> request = sessionParams();
      for (Map.Entry<String, ?> entry : params.entrySet()) {
         if (entry.getValue() != null) {
            request.put(entry.getKey(), entry.getValue().toString());
         }
      }

      Element response = HelpdeskPlugin.forwardAndHandleRequest(request);
      if (response == null) {
         log.error("No response from helpdesk for opcode " + request.get("opcode"));
         return "<ERROR>No response from helpdesk</ERROR>";
      }
      return response.asXML();
   }

   /* Tells the helpdesk library that the desktop's session logs out. */
   public void doLogoutDesktop() {
      Map<String, String> request = sessionParams();
      request.put("opcode", "LogoutDesktop");

      Element response = HelpdeskPlugin.forwardAndHandleRequest(request);
      if (response == null || "ERROR".equals(response.getName())) {
         log.warn("Helpdesk logout desktop failed" + (response == null ? "" : " due to " + response.getStringValue()));
      }
   }

   private synchronized Map<String, String> sessionParams() {
      Map<String, String> params = new HashMap<String, String>();
      if (clientInfo != null) {
         for (Map.Entry<String, String> entry : clientInfo.entrySet()) {
            if (entry.getValue() != null) {
               params.put(entry.getKey(), entry.getValue());
            }
         }
      }
      if (userName != null) {
         params.put("username", userName);
      }
      if (display != null) {
         params.put("display", display);
      }
      return params;
   }
}
