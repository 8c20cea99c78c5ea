// Stand-in for the maker's agent common library: the broker connection, with no broker: it keeps the agent and logs what the agent sends.
package com.vmware.vdi.agent.common;

import com.vmware.vdi.agent.common.message.AgentEventFactory;
import com.vmware.vdi.agent.common.message.BrokerAgentRequest;
import com.vmware.vdi.agent.messageserver.AsyncSessionReportGenerator;
import com.vmware.vdi.agent.messageserver.ComponentResponse;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.messagesecurity.JMSMessageSecurity;
import com.vmware.vdi.messagesecurity.MessageSecurityException;
import com.vmware.vdi.mfwj.PropertyBag;

import java.security.KeyPair;

/*
 * Broker requests would come from the broker to agent.processRequest; here none
 * come (component-test mode brings them through AutomationJMSHandler instead).
 * What the agent sends is logged; subclasses override sendMessage to deliver it.
 * The destination of sendMessage is as the agent uses it: 0 the answer to a
 * request, 1 a notification or event, 2 logon timing data.
 * While started, the session report generator sends its report on its schedule.
 */
public class JMSHandler {
   private static Logger log = Logger.getLogger(JMSHandler.class);

   public interface JMSHandlerAgent {
      void processRequest(BrokerAgentRequest request) throws Exception;
   }

   /* The agent's settings the broker connection reads. */
   public interface JMSConfig {
      String getBrokersAsString();

      int getAsyncSessionSeconds();
   }

   protected final JMSHandlerAgent agent;
   protected JMSConfig config;
   protected AsyncSessionReportGenerator generator;
   private KeyPair secKeyPair;

   public JMSHandler(JMSHandlerAgent agent) {
      this.agent = agent;
   }

   /* The key pair of this connection, made on first use. */
   public synchronized KeyPair getSecKeyPair() {
      if (secKeyPair == null) {
         try {
            secKeyPair = JMSMessageSecurity.makeKeyPair();
         } catch (MessageSecurityException e) {
            throw new IllegalStateException(e);
         }
      }
      return secKeyPair;
   }

   public synchronized void startup(String privateKey, String brokerPublicKey, JMSConfig config,
         AsyncSessionReportGenerator generator) throws Exception {
      this.config = config;
      this.generator = generator;
      log.info("Broker connection stand-in started for brokers: " + config.getBrokersAsString());
      generator.start(config.getAsyncSessionSeconds());
   }

   /* Takes the new settings in place; true: no restart is needed. */
   public synchronized boolean reconfigure(String serverDn, String serverName, String poolDn, String newPoolDn,
         String msMode, String key, String privateKey, String brokerPublicKey, String isManagedAgent,
         String asyncSessionSeconds) {
      log.info("Broker connection stand-in reconfigured: serverDn " + serverDn + ", poolDn " + poolDn
            + ", msMode " + msMode + ", managed " + isManagedAgent + ", asyncSessionSeconds " + asyncSessionSeconds);
      if (generator != null && asyncSessionSeconds != null) {
         generator.start(Integer.parseInt(asyncSessionSeconds));
      }
      return true;
   }

   public void sendMessage(int destination, ComponentResponse message) {
      log.debug("Broker connection stand-in, message to destination " + destination + ": " + message);
   }

   public void sendMessage(int destination, PropertyBag message) {
      log.debug("Broker connection stand-in, data to destination " + destination + ": " + message);
   }

   /* The event is sent as a notification (destination 1). */
   public void sendEvent(AgentEventFactory.AgentEventType type, String name, String poolDn, String serverDn,
         Session session) throws Exception {
      sendMessage(1, AgentEventFactory.agentEvent(type, name, poolDn, serverDn, session));
   }

   public synchronized void shutdown() {
      if (generator != null) {
         generator.stop();
      }
      log.info("Broker connection stand-in shut down");
   }
}
