/*
 * Builds the XML request strings that the IPC handler sends to the desktop controller. Each
 * request has a Request root whose name attribute repeats the name of its single child element,
 * and any request data sits inside that child. XmlUtils.toString serializes the result. The
 * start-process builder adds parameters, the monitor flag, the connection id and the token only
 * when their conditions hold.
 */
package com.vmware.vdi.agent.standalone.desktopController;

import com.vmware.vdi.agent.common.XmlUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DesktopControllerIPCRequestFactory {
    public static String LockScreenRequest(long desktopId) {
        Element root = DocumentHelper.createElement("Request");
        root.addAttribute("name", "LockScreen");
        root.addElement("LockScreen");
        return XmlUtils.toString(root);
    }
    
    public static String UnlockScreenRequest(long desktopId) {
        Element root = DocumentHelper.createElement("Request");
        root.addAttribute("name", "UnlockScreen");
        root.addElement("UnlockScreen");
        return XmlUtils.toString(root);
    }
    
    public static String LogoutDesktopRequest(long desktopId) {
        Element root = DocumentHelper.createElement("Request");
        root.addAttribute("name", "LogoutDesktop");
        root.addElement("LogoutDesktop");
        return XmlUtils.toString(root);
    }
    
    public static String StartProcessRequest(long desktopId, String name, String path, List<String> paramList) {
        // Applies the defaults: no monitoring, connection id -1 (which is then not written because
        // monitor is false), an empty token and isApp false.
        return StartProcessRequest(desktopId, name, path, paramList, false, -1, "", false);
    }

    // generate start process xml request
    public static String StartProcessRequest(long desktopId, String name, String path, List<String> paramList, boolean monitor, long connectionId, String ipcToken, boolean isApp) {
        Element root = DocumentHelper.createElement("Request");
        
        root.addAttribute("name", "StartProcess");
        Element e = root.addElement("StartProcess");
        e.addAttribute("isApp", String.valueOf(isApp));

        e.addElement("ProcessName").setText(name);
        e.addElement("ProcessPath").setText(path);
        
        // A null paramList omits ProcessParams entirely, while an empty list produces an empty
        // ProcessParams element. Parameters are written in list order.
        if (paramList != null) {
            Element paramsElement = DocumentHelper.createElement("ProcessParams");
            for (String param : paramList) {
                paramsElement.addElement("param").setText(param);
            }
            e.add(paramsElement);
        }
        
        e.addElement("Monitor").setText(Boolean.toString(monitor));
        
        // ConnectionId is written only when monitoring, so monitor false with connection id 5
        // sends no ConnectionId element.
        if (monitor) {
            e.addElement("ConnectionId").setText(String.valueOf(connectionId));
        }

        // StringUtils.isEmpty treats both null and "" as empty, so either value leaves out the
        // StdinStr element.
        if (StringUtils.isEmpty(ipcToken) == false) {
            e.addElement("StdinStr").setText(ipcToken);
        }
               
        return XmlUtils.toString(root);
    }
    
    // generate stop process xml request
    public static String StopProcessRequest(long desktopId, String name, String path, long connectionId) {
        Element root = DocumentHelper.createElement("Request");
        
        root.addAttribute("name", "StopProcess");
        Element e = root.addElement("StopProcess");
        e.addElement("ProcessName").setText(name);
        e.addElement("ProcessPath").setText(path);
        // Unlike the start request, a stop request always carries ConnectionId, whatever its
        // value.
        e.addElement("ConnectionId").setText(String.valueOf(connectionId));

        return XmlUtils.toString(root);
    }  
}
