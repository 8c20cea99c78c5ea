// Stand-in for the maker's agent common library: the kinds of session the broker starts.
package com.vmware.vdi.agent.common;

public enum SessionType {
   DESKTOP,
   APPLICATION
}
