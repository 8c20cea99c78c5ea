// Stand-in for the maker's agent common library: the desktop state notifications the agent sends the broker.
package com.vmware.vdi.agent.common;

public enum DesktopControlNotificationType {
   STARTUP,
   SHUTDOWN,
   CONNECTED,
   DISCONNECTED,
   SESSION_PENDING,
   SESSION_EXPIRED,
   SESSION_ENDED,
   LB_EFFECTIVE_LOAD
}
