/*
 * Builds the XML text of each request sent to the desktop daemon. Every request is a Request root
 * with the caller's id and an operation name attribute. Under the root, a child element named
 * after the operation holds the arguments; ExitServer's child is empty. The tree is then turned
 * into text with XmlUtils.toString. For example, DestroyDesktopRequest(7, 42) gives a Request with
 * id "7" and name "DestroyDesktop" whose DestroyDesktop child holds DesktopId "42".
 */
package com.vmware.vdi.agent.standalone.desktopDaemon;

import com.vmware.vdi.agent.common.XmlUtils;

import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DesktopDaemonIPCRequestFactory {
   public static String DestroyDesktopRequest(long requestId, long desktopId) {
      Element root = DocumentHelper.createElement("Request");
      root.addAttribute("id", String.valueOf(requestId));
      root.addAttribute("name", "DestroyDesktop");
      Element body = root.addElement("DestroyDesktop");
      body.addElement("DesktopId").setText(String.valueOf(desktopId));
      return XmlUtils.toString(root);
   }

   public static String StartProcessRequest(long requestId, long desktopId, long connectionId, String name, String path,
         List<String> params, Map<String, String> envs, boolean isMonitor) {
      Element root = DocumentHelper.createElement("Request");
      root.addAttribute("id", String.valueOf(requestId));
      root.addAttribute("name", "StartProcess");
      Element body = root.addElement("StartProcess");
      body.addElement("DesktopId").setText(String.valueOf(desktopId));
      body.addElement("ConnectionId").setText(String.valueOf(connectionId));
      body.addElement("ProcessName").setText(name);
      body.addElement("ProcessPath").setText(path);
      // One variable serves as the container for the parameter list and then for the environment
      // map.
      Element entry = null;
      // A null list leaves out ProcessParams entirely, while an empty list still adds an empty
      // ProcessParams element, so the receiver can tell the two apart.
      if(params != null) {
         entry = body.addElement("ProcessParams");
         for(String param : params) {
            entry.addElement("Param").setText(param);
         }
      }
      if(envs != null) {
         entry = body.addElement("DesktopEnvs");
         for(Map.Entry<String, String> e : envs.entrySet()) {
            // Each variable name becomes an element name and its value the text; for example a map
            // entry DISPLAY → ":1" becomes a DISPLAY element with text ":1".
            entry.addElement(e.getKey()).setText(e.getValue());
         }
      }
      // The flag is written as the text "true" or "false".
      body.addElement("Monitor").setText(String.valueOf(isMonitor));
      return XmlUtils.toString(root);
   }

   public static String StopProcessRequest(long requestId, long desktopId, long connectionId, String name, String path) {
      Element root = DocumentHelper.createElement("Request");
      root.addAttribute("id", String.valueOf(requestId));
      root.addAttribute("name", "StopProcess");
      Element body = root.addElement("StopProcess");
      body.addElement("DesktopId").setText(String.valueOf(desktopId));
      body.addElement("ConnectionId").setText(String.valueOf(connectionId));
      body.addElement("ProcessName").setText(name);
      body.addElement("ProcessPath").setText(path);
      return XmlUtils.toString(root);
   }

   public static String ExitServerRequest(long requestId) {
      Element root = DocumentHelper.createElement("Request");
      root.addAttribute("id", String.valueOf(requestId));
      root.addAttribute("name", "ExitServer");
      root.addElement("ExitServer");
      return XmlUtils.toString(root);
   }

   public static String SetLogLevelRequest(long requestId, String level) {
      Element root = DocumentHelper.createElement("Request");
      root.addAttribute("id", String.valueOf(requestId));
      root.addAttribute("name", "SetLogLevel");
      Element body = root.addElement("SetLogLevel");
      body.addElement("Level").setText(level);
      return XmlUtils.toString(root);
   }

   public static String SsoInfo(long requestId, long desktopId, String username, String password, String type, Map<String,String> params) {
      Element root = DocumentHelper.createElement("Request");
      root.addAttribute("id", String.valueOf(requestId));
      root.addAttribute("name", "SSO");
      Element body = root.addElement("SSO");
      body.addElement("DesktopId").setText(String.valueOf(desktopId));
      // Only username and password get a null-to-empty conversion here; type is set as given.
      body.addElement("username").setText(username == null ? "" : username);
      body.addElement("password").setText(password == null ? "" : password);
      body.addElement("type").setText(type);

      // Optionally set each (key, value) pair from params Map if provided.
      if ((params != null) && (!params.isEmpty())) {
         // body is reassigned to a new element under Request, so DESKTOP sits beside SSO rather
         // than inside it.
         body = root.addElement("DESKTOP");
         for (Map.Entry<String,String> entry: params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Keys become element names as they stand, and a null value becomes empty text.
            body.addElement(key).setText(value == null ? "" : value);
         }
      }

      return XmlUtils.toString(root);
   }
}
