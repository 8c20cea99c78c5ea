package com.vmware.vdi.agent.standalone.blastServer;

import static com.vmware.vdi.agent.common.XmlUtils.getChildElement;
import static com.vmware.vdi.agent.common.XmlUtils.getElementAttribute;
import static com.vmware.vdi.agent.common.XmlUtils.getIntValue;
import static com.vmware.vdi.agent.common.XmlUtils.getLongValue;
import static com.vmware.vdi.agent.common.XmlUtils.getTextValueOrNull;

import com.vmware.vdi.agent.common.XmlUtils;
import com.vmware.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.logger.Logger;

import org.dom4j.Element;

/*
 * SAMPLE EVENT XML
 * <Notify name="SessionConnected">
 *    <SessionConnected>
 *       <DesktopId>1</DesktopId>
 *       <ConnectionId>5</ConnectionId>
 *       <ConnectionType>0</ConnectionType>
 *       <VAuth>{token}</VAuth>
 *    </SessionConnected>
 * </Notify>
 */
public class BlastIPCEvent extends DesktopEventTask {
   private static Logger log = Logger.getLogger(BlastIPCEvent.class);
   private String eventType;
   private long connectionId;
   private long connectionType;
   private String vauth;
   private int tcpPort;
   private int udpPort;

   public BlastIPCEvent(Element xml) {
      try {
         eventType = getElementAttribute(xml, "name");
         Element body = getChildElement(xml);
         setDesktopId(getLongValue(body, "DesktopId"));
         vauth = getTextValueOrNull(body, "VAuth");
         if (eventType.equalsIgnoreCase("SessionReady")) {
            tcpPort = getIntValue(body, "TcpPort");
            udpPort = getIntValue(body, "UdpPort");
         } else if (eventType.equalsIgnoreCase("RecordingSessionReady")) {
            tcpPort = getIntValue(body, "TcpPort");
         } else if (eventType.equalsIgnoreCase("SessionConnected")
               || eventType.equalsIgnoreCase("SessionDisconnected")) {
            connectionId = getLongValue(body, "ConnectionId");
            connectionType = getLongValue(body, "ConnectionType");
         }
      } catch (XmlUtils.XmlUtilsException e) {
         log.error("Failed to parse blast session event: " + Utils.printExceptionStack(e));
      }
   }

   public BlastIPCEvent(String type, long desktopId, long connectionId, String vauth) {
      super(desktopId);
      this.eventType = type;
      this.connectionId = connectionId;
      this.vauth = vauth;
   }

   public String getEventType() {
      return eventType;
   }

   public long getConnectionId() {
      return connectionId;
   }

   public long getConnectionType() {
      return connectionType;
   }

   public String getVauth() {
      return vauth;
   }

   public int getTcpPort() {
      return tcpPort;
   }

   public int getUdpPort() {
      return udpPort;
   }
}
