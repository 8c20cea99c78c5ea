package com.vmware.vdi.agent.standalone.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

class UtilsTest {
   /* the subnet picks this machine's first address inside it, by the mask; a subnet of none gives null */
   @Test
   void filteredIpAddressPicksAddressInSubnet() throws Exception {
      List<String> addrs = Utils.getValidAddresses(false);
      assumeFalse(addrs.isEmpty(), "no non-loopback IPv4 address");
      String net = StringUtils.substringBeforeLast(addrs.get(addrs.size() - 1), ".");
      String expected = addrs.stream().filter(a -> a.startsWith(net + ".")).findFirst().get();
      assertEquals(expected, Utils.getFilteredIPAddress(net + ".0/24", false));

      String none = "0.0.0.1";
      assumeFalse(addrs.contains(none));
      assertNull(Utils.getFilteredIPAddress(none + "/32", false));
   }
}
