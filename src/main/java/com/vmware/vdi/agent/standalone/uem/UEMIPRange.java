/*
 * Parses an IPv4 address range from the attributes of an XML element and tests whether a numeric
 * client address falls inside it. readIPRange must run first, because it packs the lower and upper
 * bounds into the longs that isInIPRange compares against.
 */
package com.vmware.vdi.agent.standalone.uem;

import com.vmware.vdi.agent.common.XmlUtils;
import com.vmware.vdi.logger.Logger;

import org.dom4j.Element;

public class UEMIPRange {
	private static Logger log = Logger.getLogger(UEMIPRange.class);

	/**
	 * Starts above upperIP, so an instance whose range was never read contains no address.
	 */
	private long lowerIP = Long.MAX_VALUE;

	private long upperIP = Long.MIN_VALUE;

	private final long IP_FIELD_CNT = 4;

	private final long MIN_IP_FIELD = 0;

	private final long MAX_IP_FIELD = 255;

	private final String[] lowerIPAttr = { "a", "b", "c", "d" };

	private final String[] upperIPAttr = { "A", "B", "C", "D" };

	private boolean isValidIpField(long ipField) {
		return ipField >= MIN_IP_FIELD && ipField <= MAX_IP_FIELD;
	}

	/**
	 * Yields null when the attribute is missing, empty, non-numeric or outside 0 to 255; only the
	 * non-numeric case is logged.
	 */
	private Long readIPField(Element element, String attribute) {
		Long ipField = null;

		String value = XmlUtils.getElementAttribute(element, attribute);
		if (value == null || value.isEmpty()) {
			return ipField;
		}

		try {
			Long l = new Long(value);
			if (isValidIpField(l)) {
				ipField = l;
			}
		} catch (NumberFormatException nfe) {
			log.info("The attribute " + attribute + " of the element " + element.getName() + " is invalid");
		}

		return ipField;
	}

	public boolean readIPRange(Element element) {
		if (element == null) {
			log.info("Read IP range fail as the element is null");
			return false;
		}

		long[] lowerIPFields = { MIN_IP_FIELD, MIN_IP_FIELD, MIN_IP_FIELD, MIN_IP_FIELD };
		long[] upperIPFields = { MAX_IP_FIELD, MAX_IP_FIELD, MAX_IP_FIELD, MAX_IP_FIELD };

		// Reading stops at the first missing or invalid lower octet, and each octet read also
		// seeds the upper bound; the upper loop likewise stops at its first gap, so any upper
		// octet not given keeps the lower value or 255.
		for (int i = 0; i < IP_FIELD_CNT; i++) {
			Long ipField = readIPField(element, lowerIPAttr[i]);
			if (ipField == null) {
				break;
			} else {
				lowerIPFields[i] = ipField;
				upperIPFields[i] = ipField;
			}
		}

		for (int i = 0; i < IP_FIELD_CNT; i++) {
			Long ipField = readIPField(element, upperIPAttr[i]);
			if (ipField == null) {
				break;
			} else {
				upperIPFields[i] = ipField;
			}
		}

		lowerIP = 0;
		upperIP = 0;
		for (int i = 0; i < IP_FIELD_CNT; i++) {
			lowerIP <<= 8;
			lowerIP |= lowerIPFields[i];

			upperIP <<= 8;
			upperIP |= upperIPFields[i];
		}

		// False when the upper attributes describe an address below the lower one.
		return lowerIP <= upperIP;
	}

	public boolean isInIPRange(long ip) {
		log.debug("The client ip is " + ip + ", the lower is " + lowerIP + ", the upper is " + upperIP);

		return ip >= lowerIP && ip <= upperIP;
	}
}
