/*
 * Handles admin-support IPC requests that read or change per-feature log levels. onInvokeMsg
 * decodes a message of at most 2048 bytes as UTF-8 XML, reads its id and command text, and
 * dispatches GetLogLevel or SetLogLevel to the LogLevelHandler singleton. Each reply is the
 * request id wrapped in an id element followed by the handler's output, sent on the same
 * AdminSupport channel with desktop id 0. The connect, disconnect and timeout callbacks only log
 * at debug level.
 */
package com.vmware.vdi.agent.standalone.ipc.adminSupport;

import com.vmware.vdi.agent.common.XmlUtils;
import com.vmware.vdi.agent.standalone.ipc.IpcChannelUtils;
import com.vmware.vdi.agent.standalone.ipc.IpcMsgHandler;
import com.vmware.vdi.agent.standalone.utility.LogLevelHandler;
import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class AdminSupportIPCHandler extends IpcMsgHandler {
   private static Logger log = Logger.getLogger(AdminSupportIPCHandler.class);
   private LogLevelHandler logLevelHandler;

   /**
    * Channel name used both to register this handler with the base class and as the target of
    * replies, so replies go out on the channel that requests arrive on.
    */
   private static final String ADMIN_SUPPORT = "AdminSupport";

   public AdminSupportIPCHandler(){
      super(ADMIN_SUPPORT);
      logLevelHandler = LogLevelHandler.getInstance();
   }

   /**
    * Encodes msg as UTF-8 and passes the byte count, not the character count, so "é" counts as
    * two. The target desktop id is always 0L. If encoding fails, the error is logged and the reply
    * is dropped.
    */
   private static void sendMsg(String msg) {
      try {
         IpcChannelUtils.invokeMsg(
                 msg.getBytes("UTF-8"),
                 msg.getBytes("UTF-8").length,
                 0L,
                 ADMIN_SUPPORT);
      } catch (UnsupportedEncodingException e) {
         log.error("UnsupportedEncodingException: " + Utils.printExceptionStack(e));
      }
   }

   private static void notifyLogLevels(String data) {
      log.trace("Notify loglevels " + data);
      sendMsg(data);
   }

   @Override
   public void onInvokeMsg(byte[] data, int len, long desktopId) {
      final int MSG_LENGTH_MAX = 2048;
      String xml;
      String command;
      Element root;
      Element arguments;
      log.debug("AdminSupport get IPC message");

      // Oversized messages are dropped before decoding and get no reply; len counts bytes, so a
      // 2049-byte payload is rejected and a 2048-byte one is accepted.
      if (len > MSG_LENGTH_MAX) {
         log.warn("IPC message too long, ignore. Length " + len);
         return;
      }

      // Only the first len bytes are decoded; any bytes in data past len are ignored.
      xml  = new String(data, 0, len, StandardCharsets.UTF_8);
      log.debug("Received message " + xml);

      try {
         root = XmlUtils.getRootElementFromXmlString(xml);
         // The id text is echoed unchanged at the front of the reply so the requester can match it
         // to its request.
         String idstr = XmlUtils.getTextValue(root, "id");

         command = XmlUtils.getTextValue(root, "command");

         // Command names match case-insensitively, so "getloglevel" works. An unknown command is
         // only logged and gets no reply.
         if (StringUtils.equalsIgnoreCase(command, "GetLogLevel")) {
            getLogLevel(idstr);
         } else if (StringUtils.equalsIgnoreCase(command, "SetLogLevel")) {
            Element elem;
            arguments = XmlUtils.getElement(root, "arguments");
            // The presence of a reset element alone triggers a reset; feature and level are then
            // ignored and passed as empty strings.
            elem = XmlUtils.getElement(arguments, "reset");
            if (elem != null) {
               setLogLevel(idstr, true, "", "");
            } else {
               // Without reset, the feature and level texts are read from the arguments element
               // and passed through as given.
               elem = XmlUtils.getElement(arguments, "feature");
               String feature = XmlUtils.getTextValue(elem);
               elem = XmlUtils.getElement(arguments, "level");
               String level = XmlUtils.getTextValue(elem);
               setLogLevel(idstr, false, feature, level);
            }
         } else {
            log.error("Invalid command " + command + " to be handled");
         }
      } catch (XmlUtils.XmlUtilsException e) {
         log.error(Utils.logFormat(
                 desktopId,
                 "Failed to parse xml message for exception: " + Utils.printExceptionStack(e)));
      }
   }

   /**
    * For id "7", the reply is "<id>7</id>" followed by whatever setFeatureLogLevels returns.
    */
   private void setLogLevel(String idstr, boolean reset, String feature, String level) {
      notifyLogLevels(
            "<id>" + idstr + "</id>"
                  + logLevelHandler.setFeatureLogLevels(reset, feature, level));
   }

   private void getLogLevel(String idstr) {
      notifyLogLevels(
            "<id>" + idstr + "</id>"
                  + logLevelHandler.getFeatureLogLevels());
   }

   @Override
   public void onConnect(long desktopId){
      if(log.isDebugEnabled()){
         log.debug(Utils.logFormat(desktopId, "AdminSupport connected"));
      }
   }
   @Override
   public void onDisconnect(long desktopId){
      if(log.isDebugEnabled()){
         log.debug(Utils.logFormat(desktopId, "AdminSupport disconnected"));
      }
   }
   @Override
   public void onTimeout(long desktopId){
      if(log.isDebugEnabled()){
         log.debug(Utils.logFormat(desktopId, "AdminSupport timout"));
      }
   }

}
