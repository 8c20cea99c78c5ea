/*
 * Drives the native help desk component through XML requests. Each public method builds an opcode
 * map, and forwardAndHandleRequest serializes it and passes it to the native library. The root
 * element of the parsed reply decides the result: an ERROR root signals failure and carries its
 * message as text. The started flag tracks whether the collector is running and changes only after
 * a successful start or stop reply.
 */
package com.vmware.vdi.agent.standalone.utility;

import com.vmware.vdi.agent.common.XmlUtils;
import com.vmware.vdi.logger.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class HelpdeskPlugin {
   private static Logger log = Logger.getLogger(HelpdeskPlugin.class);
   /**
    * start and stop are synchronized on the class, so the check and the update of this flag cannot
    * interleave between them. isStarted reads it without taking the lock.
    */
   private static AtomicBoolean started = new AtomicBoolean(false);
   
   public static boolean isStarted() {
      return started.get();
   }
   
   public static synchronized boolean start() {
      if (started.get()) {
         log.info("Helpdesk plugin is already started");
         return true;
      }
      
      Map<String, String> params = new HashMap<String, String>();
      params.put("opcode", "StartCollector");
      
      Element response = forwardAndHandleRequest(params);
      if (response == null) {
         return false;
      }
      
      if ("ERROR".equals(response.getName())) {
         log.error("Helpdesk start failed due to " + response.getStringValue());
         return false;
      }
      
      started.set(true);
      return true;
   }
   
   /**
    * Sends its request whether or not the collector was started, and leaves the started flag
    * unchanged.
    */
   public static boolean startvGPUMemoryCollector() {
      
      Map<String, String> params = new HashMap<String, String>();
      params.put("opcode", "StartvGPUMemoryCollector");
      
      Element response = forwardAndHandleRequest(params);
      if (response == null) {
         return false;
      }
      
      if ("ERROR".equals(response.getName())) {
         // vGPU memory collector is supported only in vGPU environment
         log.warn("Non vGPU environment or " + response.getStringValue());
         return false;
      }
      
      return true;
   }
   
   public static synchronized boolean stop() {
      if (!started.get()) {
         log.info("Helpdesk plugin is already stopped");
         return true;
      }
      
      Map<String, String> params = new HashMap<String, String>();
      params.put("opcode", "StopCollector");
      
      Element response = forwardAndHandleRequest(params);
      if (response == null) {
         return false;
      }
      
      if ("ERROR".equals(response.getName())) {
         log.error("Helpdesk stop failed due to " + response.getStringValue());
         return false;
      }
      
      started.set(false);
      return true;
   }
   
   public static boolean setLogLevel(String level) {
      Map<String, String> params = new HashMap<String, String>();
      params.put("opcode", "SetLogLevel");
      // A null level throws NullPointerException here, before any request is sent.
      params.put("loglevel", level.toUpperCase());
      
      Element response = forwardAndHandleRequest(params);
      if (response == null) {
         log.error("Empty response for setLogLevel");
         return false;
      }
      
      if ("ERROR".equals(response.getName())) {
         log.error("Helpdesk setLogLevel failed due to " + response.getStringValue());
         return false;
      }
      return true;
   }
   
   /**
    * Returns an empty string when there is no reply, when the reply is ERROR, or when the root is
    * anything other than LOGLEVEL, whose text is the level.
    */
   public static String getLogLevel() {
      String loglevel = "";
      
      Map<String, String> params = new HashMap<String, String>();
      params.put("opcode", "GetLogLevel");
      
      Element response = forwardAndHandleRequest(params);
      if (response == null) {
         log.error("Empty response for getLogLevel");
      } else if ("ERROR".equals(response.getName())) {
         log.error("Helpdesk getLogLevel failed due to " + response.getStringValue());
      } else if ("LOGLEVEL".equals(response.getName())) {
         loglevel = response.getStringValue();
      }
      
      return loglevel;
   }
   
   /**
    * For opcode SetLogLevel with level DEBUG, the request is a HelpdeskOperation element with
    * opcode and loglevel children; their order follows HashMap iteration and is not fixed. Any
    * throwable, including UnsatisfiedLinkError from an unloaded library, is logged and leaves the
    * result null, which callers treat as failure. This method shares the class lock with start and
    * stop, so calls made through it run one at a time.
    */
   public synchronized static Element forwardAndHandleRequest(Map<String, String> params) {
      Element requestElement = DocumentHelper.createElement("HelpdeskOperation");
      for (Map.Entry<String, String> entry : params.entrySet()) {
         requestElement.addElement(entry.getKey()).setText(entry.getValue());
      }
      
      Element responseElement = null;
      try {
         String response = HelpDeskNative.forwardAndHandleRequest(requestElement.asXML());
         responseElement = XmlUtils.getRootElementFromXmlString(response);
      } catch (Throwable t) {
         log.error("Failed to get response from native library due to " + t.getMessage());
      }
      return responseElement;
   }
   
}
