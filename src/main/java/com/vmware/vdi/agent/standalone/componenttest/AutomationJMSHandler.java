package com.vmware.vdi.agent.standalone.componenttest;

import com.vmware.vdi.agent.common.JMSHandler;
import com.vmware.vdi.agent.messageserver.AsyncSessionReportGenerator;
import com.vmware.vdi.agent.messageserver.ComponentResponse;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.mfwj.PropertyBag;

/*
 * The broker connection of component-test mode (-DcomponentTest.enable=true):
 * the test runner connected to the TestRunnerServer IPC service plays the broker.
 * Its requests reach the agent through TestRunnerServerIPCHandler; what the agent
 * sends (responses, notifications, events) goes back to it.
 */
public class AutomationJMSHandler extends JMSHandler {
   private static Logger log = Logger.getLogger(AutomationJMSHandler.class);

   /* The started handler, whose agent takes the test runner's requests. */
   private static volatile AutomationJMSHandler running = null;

   public AutomationJMSHandler(JMSHandler.JMSHandlerAgent agent) {
      super(agent);
   }

   /*
    * The agent of the started handler, or null when none is started.
    */
   public static JMSHandler.JMSHandlerAgent getRunningAgent() {
      AutomationJMSHandler handler = running;
      return handler == null ? null : handler.agent;
   }

   @Override
   public synchronized void startup(String privateKey, String brokerPublicKey, JMSHandler.JMSConfig config,
         AsyncSessionReportGenerator generator) throws Exception {
      super.startup(privateKey, brokerPublicKey, config, generator);
      running = this;
      log.info("Component test JMS handler started, waiting for the test runner's requests");
   }

   @Override
   public void sendMessage(int destination, ComponentResponse message) {
      if (log.isDebugEnabled()) {
         log.debug("Send to test runner, destination " + destination + ": " + message);
      }
      TestRunnerServerIPCHandler.sendToRunner(message.toString());
   }

   @Override
   public void sendMessage(int destination, PropertyBag message) {
      if (log.isDebugEnabled()) {
         log.debug("Send to test runner, destination " + destination + ": " + message);
      }
      TestRunnerServerIPCHandler.sendToRunner(message.toString());
   }

   @Override
   public synchronized void shutdown() {
      if (running == this) {
         running = null;
      }
      super.shutdown();
   }
}
