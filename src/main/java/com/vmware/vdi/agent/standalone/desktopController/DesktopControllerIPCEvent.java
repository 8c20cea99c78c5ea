/*
 * Turns a desktop controller notification into an event task tagged with the IPC client id, either
 * from a bare type string or from an XML element. The XML constructor reads the element's name
 * attribute. A DesktopLogged notice fills in the user name, user domain, runtime directory,
 * desktop type and environment map. A DesktopLocked notice becomes a LockedScreen or
 * UnlockedScreen event depending on its Locked flag. The getters expose whatever the constructor
 * set, and any field it did not set stays null.
 */
package com.vmware.vdi.agent.standalone.desktopController;

import com.vmware.vdi.agent.common.XmlUtils;
import com.vmware.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.logger.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class DesktopControllerIPCEvent extends DesktopEventTask {
    static private Logger log = Logger.getLogger(DesktopControllerIPCEvent.class);
    
    /**
     * Stays null when the notice name is not recognised or parsing fails before it is set, so
     * callers must allow a null event type.
     */
    private String eventType = null;
    
    /* user login attributes */
    private String userName = null;
    private String userDomain = null;
    private String runtimeDir = null;
    private String desktopType = null;
    private Map<String, String> desktopEnvs = null;
    
    /**
     * Builds an event with no payload, such as the handler's DesktopControllerLost notice, so
     * every login field stays null.
     */
    public DesktopControllerIPCEvent(String type, long ipcClientId) {
        super(ipcClientId);
        eventType = type;
    }
    
    public DesktopControllerIPCEvent(Element xml, long ipcClientId) {
        super(ipcClientId);
        
        try {
            String name = XmlUtils.getElementAttribute(xml, "name");
            Element body = XmlUtils.getChildElement(xml); 
            // The match ignores case, but eventType keeps the spelling received, so
            // "desktoplogged" stays lowercase, unlike the lock branch, which writes fixed names.
            if (name.equalsIgnoreCase("DesktopLogged")) {
                eventType = name;
                userName = XmlUtils.getTextValue(body, "UserName");
                userDomain = XmlUtils.getTextValue(body, "UserDomain");

                // UserRuntimeDir and DesktopType are optional, and the null checks leave those
                // fields null when the element is not found.
                Element e = XmlUtils.getElement(body, "UserRuntimeDir");
                if (e != null) {
                    runtimeDir = XmlUtils.getTextValue(e);
                }
                e = XmlUtils.getElement(body, "DesktopType");
                if (e != null) {
                    desktopType = XmlUtils.getTextValue(e);
                }

                // The map is only created in this branch, so for lock events, or when a parse
                // error is thrown before this line, getDesktopEnvs returns null.
                List<Element> envs = XmlUtils.getAllChildElements(XmlUtils.getChildElement(body, "DesktopEnvs"));
                desktopEnvs = new HashMap<String, String>();
                
                for (Element envElement : envs) {
                    String key = XmlUtils.getElementName(envElement);
                    String value = XmlUtils.getTextValue(envElement);
                    if (key.equals("DISPLAY")) {
                        // Strip the loopback address from the DISPLAY value.
                        value = value.replace("127.0.0.1", "");
                    }
                    // A repeated variable name overwrites the earlier entry, so the last one in
                    // the XML wins.
                    desktopEnvs.put(key, value);
                }
            } else if (name.equalsIgnoreCase("DesktopLocked")) {
                boolean isScreenLocked = XmlUtils.getBooleanValue(body, "Locked");
                if (isScreenLocked == true) {
                    eventType = "LockedScreen";
                } else {
                    eventType = "UnlockedScreen";
                }
            } else {
                log.error(Utils.logFormat(ipcClientId, "Unknown desktop agent ipc event type " + name));
            }
        } catch (XmlUtils.XmlUtilsException e) {
            // The object is still built after this error, keeping any fields already parsed, for
            // example a user name with a null environment map.
            log.error(Utils.logFormat(ipcClientId, "Failed to parse blast session event: " + Utils.printExceptionStack(e)));
        }
    }
    
    public String getEventType() {
        return eventType;
    }
    
    public String getUserName() {
        return userName;
    }
    
    public String getUserDomain() {
        return userDomain;
    }

    public String getRuntimeDir() {
        return runtimeDir;
    }

    public String getDesktopType() {
        return desktopType;
    }

    public Map<String, String> getDesktopEnvs() {
        return desktopEnvs;
    }
}
