/*
 * Signals a condition element name or operator the evaluator does not handle.
 */
package com.vmware.vdi.agent.standalone.uem;

public class UEMUnsupportConditionException extends Exception {
    private static final long serialVersionUID = 1L;

    UEMUnsupportConditionException(String condition) {
        super(condition);
    }
}
