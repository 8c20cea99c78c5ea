package com.vmware.vdi.agent.standalone.utility;

import com.vmware.vdi.logger.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;

public final class IpAddressMatcher {

   private static final Logger log = Logger.getLogger(IpAddressMatcher.class);
   private final int maskBits;
   private final InetAddress subnetAddress;

   /**
    * IP Address constructor
    *
    * @param subnet
    * <pre>
    * the subnet definition of IP address {
    * It could be either
    *      single IP address: for example 10.120.10.12
    *      OR
    *      Subnet of IP address: for example 10.120.21.0/24
    * }
    * </pre>
    */
   public IpAddressMatcher(String subnet) {

      // A slash at position 0 does not count as a mask separator, so the whole string is resolved
      // as one address.
      if (subnet.indexOf('/') > 0) {

         String[] addressWithMask =
            StringUtils.split(subnet, "/");
         subnet = addressWithMask[0];
         maskBits = Integer.parseInt(addressWithMask[1]);
      } else {
         // A mask of -1 means the exact address must match.
         maskBits = -1;
      }
      subnetAddress = getIPAddressByName(subnet);
   }

   /**
    * Whether the input address matches the defined subnet or not
    *
    * @param ipAddress
    * <pre>
    * The input IP address {
    * It could be one of the following form:
    * IPv4 address: for example 10.120.10.125
    * IPv6 address: for example 0:0:0:0:0:0:0:1
    * }
    * </pre>
    * @return
    * <pre>
    * true:  it matches the subnet
    * false: it does NOT match the subnet
    * </pre>
    */
   public boolean matches(String ipAddress) {
      InetAddress filteredIpAddress = getIPAddressByName(ipAddress);
      // IPv4 and IPv6 addresses never match each other; this check also keeps the byte arrays
      // below the same length.
      if (!subnetAddress.getClass().equals(filteredIpAddress.getClass())) {
         return false;
      }
      if (maskBits < 0) {
         return filteredIpAddress.equals(subnetAddress);
      } else {
         return filterIpMatchs(filteredIpAddress);
      }
   }

   /**
    * Compare the filteredIpAddress with subnet
    * @param filteredIpAddress
    * @return
    * <pre>
    * true:  filteredIpAddress matches subnet
    * false: filteredIpAddress does NOT match subnet
    * </pre>
    */
   private boolean filterIpMatchs(InetAddress filteredIpAddress) {

      byte[] inputAddr = filteredIpAddress.getAddress();
      byte[] baseAddr = subnetAddress.getAddress();

      int bytesToCompare = maskBits / 8;
      // This keeps the top (maskBits mod 8) bits of the partial byte. For /20, 2 whole bytes are
      // compared and 0xFF00 >> 4 = 0x0FF0 casts to 0xF0. For /24 the cast gives 0, so no partial
      // byte is checked.
      byte endByte = (byte) (0xFF00 >> (maskBits & 7));

      for (int i = 0; i < bytesToCompare; i++) {

         if (inputAddr[i] != baseAddr[i]) {
            return false;
         }
      }

      // The byte after the whole bytes is read only for a partial mask, so a full /32 mask never
      // indexes past the array.
      if (endByte != 0) {
         return (inputAddr[bytesToCompare] & endByte) == (baseAddr[bytesToCompare] & endByte);
      }

      return true;
   }

   /**
    * Get IP Address by Name
    * @param address
    * <pre>
    * Input Address {
    * It could be either :
    * IPv4 Address in String format: for example 10.120.10.124
    * Host Name
    * } 
    * </pre>
    * @return
    * <pre>
    * The IP Address of given name. {
    * It could be either:
    * InetAddress
    * OR
    * Inet6Address   
    * }
    * </pre>
    */
   private InetAddress getIPAddressByName(String address) {

      try {
         // Literal addresses are parsed directly, while host names need a name lookup that may
         // block.
         return InetAddress.getByName(address);
      } catch (UnknownHostException e) {
         throw new IllegalArgumentException(
            "Failed to IP address for the given host name "
            + address, e);
      }
   }
}
