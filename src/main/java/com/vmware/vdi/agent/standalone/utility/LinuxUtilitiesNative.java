/*
 * Exposes one native call that takes an XML request string and returns a string, loading its
 * shared library once when the class initializes.
 */
package com.vmware.vdi.agent.standalone.utility;

import com.vmware.vdi.logger.Logger;

/**
 * Jni class to call native method in linux
 *
 */
public class LinuxUtilitiesNative {

    private static Logger log = Logger.getLogger(LinuxUtilitiesNative.class);
    private static final String XMLAPI_LIBRARY_FILE = "/usr/lib/vmware/viewagent/xmlapi/libxmlapi.so";

    static {
        // A failed load is only logged, so the class still initializes and the failure surfaces
        // when handleRequest is called.
        try {
            System.load(XMLAPI_LIBRARY_FILE);
            log.info("Succeed to load linux utilities library");
        } catch (Throwable t) {
            log.warn("Failed to load linux utilities library due to " + t.getMessage());
        }
    }

    public static native String handleRequest(String requestInXml);
}
