package com.vmware.vdi.agent.standalone.utility;

import java.nio.ByteBuffer;

/**
 * Callbacks an agent implements to receive messages and connection state from the IPC interface.
 */
public interface IPCInterfaceAgent {
   
   /*
    * Called when the guest agent needs to process a read message from the IPC Interface.  If the
    * agent is not important to processing messages let things error out to prevent the host from
    * sending additional messages.
    */
   public void IPCReadCallback(ByteBuffer buffer) throws IPCInterfaceException;
   
   /*
    * Called when the guest agent has been connected to the IPC Interface.  Throw if things should
    * be terminated.
    */
   public void IPCConnectedCallback() throws IPCInterfaceException;
   
   /*
    * Called when the IPC Interface is reporting an unrecoverable failure imparing communication
    * between the guest and Horizon View Server / Horizon Client.
    */
   public void IPCInterruptCallback(boolean interrupted);
}
