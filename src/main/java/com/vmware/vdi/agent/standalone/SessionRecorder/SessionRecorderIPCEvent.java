/*
 * Holds one session recorder notification, either parsed from a Notify XML element by the IPC
 * handler or built directly from field values. The XML constructor reads the name attribute and,
 * only when it is SessionRecorderInitialized, the initialized flag. The other constructor sets the
 * type, connection id and vauth, and hands the desktop id to the parent task.
 */
package com.vmware.vdi.agent.standalone.SessionRecorder;

import com.vmware.vdi.agent.common.XmlUtils;
import com.vmware.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.logger.Logger;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class SessionRecorderIPCEvent extends DesktopEventTask {

    private static Logger log = Logger.getLogger(SessionRecorderIPCEvent.class);

    private String        eventType;
    private long          connectionId;
    private String        vauth;
    private boolean           isInitialized = false;

    public SessionRecorderIPCEvent(Element xml) {

        try {

            eventType = XmlUtils.getElementAttribute(xml, "name");

            if (StringUtils.equalsIgnoreCase(eventType, "SessionRecorderInitialized")) {
                log.info("Received SessionRecorderInitialized notification.");
                // Any other notification name leaves the flag false, so getInitStatus reports
                // false for every other notification.
                isInitialized = XmlUtils.getElementBooleanAttribute(xml, "initialized");
            } else {
                log.info("Unexpected event received.");
            }
        } catch (XmlUtils.XmlUtilsException e) {

            // If the failure came from reading the name, eventType stays null. If it came from the
            // flag, the name is kept and the flag stays false.
            log.error("Failed to parse session recorder event: " + Utils.printExceptionStack(e));
            log.error("The event xml is: " + xml);
        }

    }

    /**
     * Builds the event without XML, so isInitialized keeps its default of false.
     */
    public SessionRecorderIPCEvent(String type, long desktopId, long connectionId, String vauth) {
        super(desktopId);
        eventType = type;
        this.connectionId = connectionId;
        this.vauth = vauth;

    }

    public String getEventType() {
        return eventType;
    }

    public long getConnectionId() {
        return connectionId;
    }

    public String getVauth() {
        return vauth;
    }

    public boolean getInitStatus() {
        return isInitialized;
    }
}
