/*
 * Holds the recorder's answer to a request, parsed from a Response XML element. It reads the id,
 * the name of the answered request, a desktop id, a boolean result and, on failure, the text of an
 * ErrorReason child.
 */
package com.vmware.vdi.agent.standalone.SessionRecorder;

import com.vmware.vdi.agent.common.XmlUtils;
import com.vmware.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.vmware.vdi.logger.Logger;

import org.dom4j.Element;

public class SessionRecorderIPCResponseEvent extends DesktopEventTask {

    // (private)Class instance logger
    private static Logger log = Logger.getLogger(SessionRecorderIPCResponseEvent.class);

    private int responseId;
    /**
     * Kept in this class rather than passed to the parent task, and getDesktopId below is
     * overridden to return it.
     */
    private long desktopId;
    private String name; // name of the event responding to
    private boolean result;
    private String errorReason;

    public SessionRecorderIPCResponseEvent(Element xml){

        try {

            responseId = XmlUtils.getElementIntegerAttribute(xml, "id");
            name =  XmlUtils.getElementAttribute(xml, "name");
            // For a response named ExitRecorder, compared ignoring case, desktopid is not read and
            // the id is set to 0.
            if (!name.equalsIgnoreCase("ExitRecorder")) {
                this.desktopId =  XmlUtils.getElementLongAttribute(xml, "desktopid");
            }else {
                this.desktopId = 0;
            }
            this.result = XmlUtils.getElementBooleanAttribute(xml, "result");
            // The reason is read only when result is false and may be null if the child is
            // missing; when result is true the reason is null.
            if (!this.result) {
                this.errorReason =  XmlUtils.getTextValueOrNull(xml, "ErrorReason");
            } else {
               this.errorReason =  null;
            }
        } catch (XmlUtils.XmlUtilsException e) {
           // Only the exception message is logged. Fields after the failing read keep their
           // defaults, so result reads as false.
           log.error(e.getMessage());
        }
    }

    @Override
    public long getDesktopId() {
        return desktopId;
    }

    public int getResponseId(){

        return this.responseId;
    }

    public String getName() {
        return name;
    }

    public boolean getResult() {
        return this.result;
    }

    public String getReason() {
        return this.errorReason;
    }
}
