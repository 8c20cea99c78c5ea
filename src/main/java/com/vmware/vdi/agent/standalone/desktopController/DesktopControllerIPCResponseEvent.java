/*
 * Parses a desktop controller Response element into a numeric id, the request name, a success flag
 * and, only on failure, an error reason. Fields are read in order, and a parse error is logged
 * while leaving any fields not yet read at their defaults.
 */
package com.vmware.vdi.agent.standalone.desktopController;

import com.vmware.vdi.agent.common.XmlUtils;
import com.vmware.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.vmware.vdi.logger.Logger;

import org.dom4j.Element;

public class DesktopControllerIPCResponseEvent extends DesktopEventTask {
    static private Logger log = Logger.getLogger(DesktopControllerIPCResponseEvent.class);
    
    /**
     * If parsing fails, fields keep their defaults: 0 for the id, null for the name, and false for
     * the result.
     */
    private int responseId;
    private String name;
    private boolean result;
    private String errorReason = null;
    
    /*
     * SAMPLE RESPONSE XML
     * <?xml version="1.0" encoding="utf-8"?>
     * <Response id="{number}" name="{string}">
     *     <Result>{boolean}</Result>
     * </Response>
     */
    public DesktopControllerIPCResponseEvent(Element xml, long ipcClientId) {
        super(ipcClientId);
        try {
            responseId = XmlUtils.getElementIntegerAttribute(xml, "id");
            name = XmlUtils.getElementAttribute(xml, "name");
            result = XmlUtils.getBooleanValue(xml, "Result");
            // The reason is only looked for on failure, and getTextValueOrNull allows the
            // ErrorReason element to be missing.
            if (result == false) {
                errorReason = XmlUtils.getTextValueOrNull(xml, "ErrorReason");
            }
        } catch (XmlUtils.XmlUtilsException e) {
            // A failure while reading Result leaves result false and errorReason null, so the
            // event looks like a failed request with no reason given.
            log.error(e.getMessage());
        }
    }
    
    public int getResponseId() {
        return responseId;
    }
    
    public String getName() {
        return name;
    }
    
    public boolean getResult() {
        return result;
    }
    
    public String getReason() {
        return errorReason;
    }
}
