/*
 * Creates and caches one message handler per service tag, so all connections of the same service
 * share a single handler instance. registerMsgHandler maps a known tag string to its handler class
 * on first use, and getMsgHandler returns only handlers that are already registered. The inbound
 * dispatcher registers a handler while a client connects, and the later lookups by the dispatchers
 * and the connection manager depend on that entry.
 */
package com.vmware.vdi.agent.standalone.ipc;

import com.vmware.vdi.agent.standalone.SessionRecorder.SessionRecorderIPCHandler;
import com.vmware.vdi.agent.standalone.StandaloneAgent;
import com.vmware.vdi.agent.standalone.blastServer.BlastIPCHandler;
import com.vmware.vdi.agent.standalone.collaboration.CollabIPCHandler;
import com.vmware.vdi.agent.standalone.componenttest.TestRunnerServerIPCHandler;
import com.vmware.vdi.agent.standalone.desktopController.DesktopControllerIPCHandler;
import com.vmware.vdi.agent.standalone.desktopDaemon.DesktopDaemonIPCHandler;
import com.vmware.vdi.agent.standalone.ipc.adminSupport.AdminSupportIPCHandler;
import com.vmware.vdi.agent.standalone.ipc.test.IpcTest;
import com.vmware.vdi.agent.standalone.rdeServer.RdeServerIPCHandler;
import com.vmware.vdi.logger.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class IpcMsgHandlerFactory {
   private static Logger log = Logger.getLogger(IpcMsgHandlerFactory.class);
   /**
    * Static and concurrent; this class adds entries but never removes them.
    */
   private static ConcurrentMap<String/*service tag*/,IpcMsgHandler> handlerMap =
            new ConcurrentHashMap<String, IpcMsgHandler>();

   private static IpcMsgHandlerFactory handlerFactory = new IpcMsgHandlerFactory();

   public static IpcMsgHandlerFactory getInstance() {
      return handlerFactory;
   }

   private IpcMsgHandlerFactory() {
   }

   public boolean registerMsgHandler(String tag) {
      IpcMsgHandler handler = null;

      if (tag == null || tag.length() == 0) {
         log.error("Failed to register message handler for invalid tag: "+tag);
         return false;
      }

      // Only the BlastServer, DesktopDaemon and SessionRecorder handlers are given this agent
      // instance.
      StandaloneAgent agent = StandaloneAgent.GetInstance();
      // An existing entry is kept and true is returned, so a reconnecting client reuses its
      // service's handler. Tags must match exactly and with the same case; for example
      // "blastserver" falls through to the error branch.
      if (handlerMap.get(tag) == null) {
         log.info("Register message handler of service "+tag);
         if (tag.equals("SessionCollaboration")) {
            handler = new CollabIPCHandler();
         } else if (tag.equals("IpcTest")) {
            handler = new IpcTest();
         } else if (tag.equals("BlastServer")) {
             handler = new BlastIPCHandler(agent);
         } else if (tag.equals("DesktopController")) {
            handler = new DesktopControllerIPCHandler();
         } else if (tag.equals("DesktopDaemon")) {
            handler = new DesktopDaemonIPCHandler(agent);
         } else if (tag.equals("RdeServer")) {
            handler = new RdeServerIPCHandler();
         } else if (tag.equals("TestRunnerServer")) {
            handler = new TestRunnerServerIPCHandler();
         } else if (tag.equals("AdminSupport")) {
            handler = new AdminSupportIPCHandler();
         } else if (tag.equals("SessionRecorder")) {
             handler = new SessionRecorderIPCHandler(agent);
	 } else
	{
            // An unrecognized tag returns false without adding an entry, and the inbound
            // dispatcher then closes the connection.
            log.error("No handler for "+tag+" found");
            return false;
         }
         handlerMap.put(tag, handler);
      } else {
         if (log.isDebugEnabled())
            log.debug("Message handler for service "+tag+" already exist");
      }

      return true;
   }

   /**
    * Returns null for a null or empty tag and for any tag that has not been registered yet.
    */
   public IpcMsgHandler getMsgHandler(String tag) {
      if (tag == null || tag.length() ==0)
         return null;

      return handlerMap.get(tag);
   }
}
