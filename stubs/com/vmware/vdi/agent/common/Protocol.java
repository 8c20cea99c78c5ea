// Stand-in for the maker's agent common library: the display protocols a session runs over.
package com.vmware.vdi.agent.common;

public enum Protocol {
   BLAST,
   CONSOLE
}
