/*
 * Decides which client settings apply to a session by evaluating condition trees in XML files
 * found under a mounted share. getDEMSettings lists the XML files in two fixed subdirectories,
 * sorted by name ignoring case. For each file whose conditions match the client's IP, location and
 * platform, it copies values from the file's setting element into a shared map. The first
 * subdirectory supplies device redirection keys and the second named environment variables. The
 * getters then read that map and return null for any key that no matching file supplied.
 */
package com.vmware.vdi.agent.standalone.uem;

import com.vmware.vdi.agent.common.XmlUtils;
import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.logger.Logger;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class UEMPolicy {
	private static Logger log = Logger.getLogger(UEMPolicy.class);

	private String uemMountPoint = null;

	/**
	 * May be null; every IP condition then fails.
	 */
	private Long clientIP = null;
	
	private String clientLocation = null;

	private String clientPlatform = null;

	private final String uemHorizonPath = "/general/FlexRepository/Horizon/";
	
	private final String demEnvVarPath = "/general/FlexRepository/EnvVar/";
	
	private enum BooleanOp {
		AND, OR
	}

	private final String UEM_CONDITIONS = "conditions";

	private final String HORIZON_SMART_SETTING = "setting";

	private final String HORIZON_SMART_DISABLED = "disabled";

	private final String HORIZON_SMART_USB = "usb";

	private final String HORIZON_SMART_CDR = "driveRedirection";
	
	private final String HORIZON_SMART_CLIPBOARD = "clipboard";

	private final String ENVVAR_WATERMARK = "WATERMARK";

	private final String ENVVAR_WATERMARK_IMAGE_LAYOUT = "WATERMARK_IMAGE_LAYOUT";

	private final String ENVVAR_WATERMARK_TEXT_ROTATION = "WATERMARK_TEXT_ROTATION";

	private final String ENVVAR_WATERMARK_OPACITY = "WATERMARK_OPACITY";

	private final String ENVVAR_WATERMARK_MARGIN = "WATERMARK_MARGIN";

	private final String ENVVAR_WATERMARK_TEXT = "WATERMARK_TEXT";

	private final String ENVVAR_WATERMARK_FONT_NAME = "WATERMARK_FONT_NAME";

	private final String ENVVAR_WATERMARK_FONT_SIZE = "WATERMARK_FONT_SIZE";
	
	private final String ENVVAR_BLOCK_SCREEN_CAPTURE = "BLOCK_SCREEN_CAPTURE_ENABLE";

	/**
	 * Attribute names read from a matching device setting element.
	 */
	private final String[] horizonSmartSet = { HORIZON_SMART_USB, HORIZON_SMART_CDR, HORIZON_SMART_CLIPBOARD };

	/**
	 * Variable names accepted from environment variable files; a var outside this set is dropped.
	 */
	private final String[] envVarSet = { ENVVAR_WATERMARK, ENVVAR_WATERMARK_IMAGE_LAYOUT, ENVVAR_WATERMARK_TEXT_ROTATION,
			ENVVAR_WATERMARK_TEXT, ENVVAR_WATERMARK_MARGIN, ENVVAR_WATERMARK_OPACITY, ENVVAR_WATERMARK_TEXT,
			ENVVAR_WATERMARK_FONT_NAME, ENVVAR_WATERMARK_FONT_SIZE, ENVVAR_BLOCK_SCREEN_CAPTURE };

	/**
	 * Filled by getDEMSettings and never cleared, so a later matching file overwrites an earlier
	 * one for the same key, and repeated calls accumulate values.
	 */
	private HashMap<String, String> demPolicySettingsMap = new HashMap<String, String>();

	public UEMPolicy(String uemMountPoint, String clientIP, String clientLocation, String clientPlatform) {
		this.uemMountPoint = uemMountPoint;
		this.clientIP = Utils.ipv4ToLong(clientIP);
		this.clientLocation = clientLocation;
		this.clientPlatform = clientPlatform;
	}

	/**
	 * Returns null when the path is missing or is not a directory, which getDEMSettings treats as
	 * having no files of that kind.
	 */
	private List<File> getUEMHorizonFileList(String path) {
		File file = new File(path);
		if (!file.exists()) {
			log.debug(path + " is not a valid path");
			return null;
		}

		if (!file.isDirectory()) {
			log.debug(path + " is not a file path");
			return null;
		}

		File[] files = file.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isFile() && pathname.getName().toLowerCase().endsWith(".xml");
			}
		});
		List<File> fileList = Arrays.asList(files);
		// Case-insensitive name order decides which file wins: if a.xml and B.xml both set usb,
		// B.xml is applied last and its value stays.
		Collections.sort(fileList, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return f1.getName().compareToIgnoreCase(f2.getName());
			}
		});

		return fileList;
	}

	/**
	 * The top-level children must begin with an os element whose os attribute is linux, and every
	 * later child must then be true, which gives an implicit AND. A missing or empty conditions
	 * element, or any unsupported condition, rejects the whole file.
	 */
	private boolean evaluateConditions(Element element) {
		if (element == null) {
			log.debug("Condition element evaluate fail as the condition element is null");
			return false;
		}

		List<Element> conditions = XmlUtils.getAllChildElements(element);
		if (conditions == null || conditions.isEmpty()) {
			log.debug("Condition element evaluate fail as the condition element is empty");
			return false;
		}

		// check the conditions format first
		ListIterator<Element> iter = conditions.listIterator();

		Element firstCondition = iter.next();
		if (!(firstCondition != null && XmlUtils.getElementName(firstCondition).equals("os")
				&& XmlUtils.getElementAttribute(firstCondition, "os").equals("linux"))) {
			log.debug(
					"Condition element evaluate fail as the condition combination pattern must be \"(os=linux) and (tsip in/notin range1) and/or (tsip in/notin range2) and/or ...\"");
			return false;
		}

		while (iter.hasNext()) {
			try {
				if (!evaluateElement(iter.next())) {
					return false;
				}
			} catch (UEMUnsupportConditionException e) {
				log.info("Hit a unsupport condition " + e.getMessage());
				return false;
			}
		}

		return true;
	}

	/**
	 * The names AND, OR and NOT match ignoring case; NOT is true when the AND of its children is
	 * false.
	 */
	private boolean evaluateElement(Element element) throws UEMUnsupportConditionException {
		if (element == null) {
			log.info("Evaluate element fail as the element is null");
			return false;
		}

		String elementName = element.getName();
		if (elementName.equalsIgnoreCase("AND") || elementName.equalsIgnoreCase("OR")) {
			return evaluateGroup(element, BooleanOp.valueOf(elementName.toUpperCase()));
		} else if (elementName.equalsIgnoreCase("NOT")) {
			return !evaluateGroup(element, BooleanOp.AND);
		} else {
			return evaluateDispatch(elementName, element);
		}
	}

	/**
	 * Evaluates every child with no short-circuit, so an unsupported condition throws even after
	 * the result is settled. An empty group is false, which makes an empty NOT true.
	 */
	private boolean evaluateGroup(Element element, BooleanOp op) throws UEMUnsupportConditionException {
		List<Element> conditions = XmlUtils.getAllChildElements(element);
		if (conditions == null || conditions.isEmpty()) {
			log.info("Evaluate group fail as the element is null");
			return false;
		}

		boolean result = false;
		if (op == BooleanOp.AND) {
			result = true;
		} else if (op == BooleanOp.OR) {
			result = false;
		} else {
			throw new UEMUnsupportConditionException("Unkown boolean operator");
		}

		for (Element condition : conditions) {
			log.debug("The condition in group is " + condition.getName());

			boolean evaluate = evaluateElement(condition);

			if (op == BooleanOp.AND) {
				result = result && evaluate;
			} else {
				result = result || evaluate;
			}
		}

		return result;
	}

	/**
	 * Leaf names must match exactly, including case; any other name throws and fails the file.
	 */
	private boolean evaluateDispatch(String elementName, Element element) throws UEMUnsupportConditionException {
		if (elementName.equals("tsip")) {
			return evaluateEndpointIP(element);
		} else if (elementName.equals("viewClientProp")) {
			return evaluateViewClientProp(element);
		} else if (elementName.equals("endpointPlatform")) {
			return evaluateEndpointPlatform(element);
		} else {
			throw new UEMUnsupportConditionException(elementName);
		}
	}

	private boolean evaluateEndpointIP(Element element) {
		if (element == null) {
			log.info("The endpoint IP condition match fail as the element is null");
			return false;
		}

		if (clientIP == null) {
			log.info("The endpoint IP condition match fail as the client IP is invalid");
			return false;
		}

		// Each tsip element carries its own range, so a fresh range object is built for each
		// condition.
		UEMIPRange uemIPRange = new UEMIPRange();
		return uemIPRange.readIPRange(element) && uemIPRange.isInIPRange(clientIP);
	}

	private boolean evaluateViewClientProp(Element element) {
		if (element == null) {
			log.info("The client location condition match fail as the element is null");
			return false;
		}

		if (clientLocation == null) {
			log.info("The client location condition match fail as the client location is invalid");
			return false;
		}

		String name = XmlUtils.getElementAttribute(element, "n");
		String value = XmlUtils.getElementAttribute(element, "v");

		// Only the gateway location property is understood, and the comparison with the client's
		// location ignores case.
		if (!StringUtils.equals("Broker_GatewayLocation", name)) {
			log.info("Only Client Location is supported for View Client Property settings.");
			return false;
		}
		if (StringUtils.isEmpty(value)) {
			log.info("No value is defined for client location.");
			return false;
		}

		log.debug("Client location properties, " + name + " : " + value);

		return StringUtils.equalsIgnoreCase(clientLocation, value);
	}

	private boolean evaluateEndpointPlatform(Element element) {
		if (element == null) {
			log.info("The client platform condition match fail as the element is null");
			return false;
		}

		if (clientPlatform == null) {
			log.info("The client platform condition match fail as the client platform is invalid");
			return false;
		}

		String platform = XmlUtils.getElementAttribute(element, "platform");

		if (StringUtils.isEmpty(platform)) {
			log.info("No platform type defined.");
			return false;
		}

		log.debug("The platform defined on DEM is " + platform);
		
		// HTML on the share corresponds to the client platform htmlaccess; every other value must
		// equal the client's platform, ignoring case.
		if (StringUtils.equalsIgnoreCase(platform, "HTML")) {
			return StringUtils.equalsIgnoreCase(clientPlatform, "htmlaccess");
		} else {
			return StringUtils.equalsIgnoreCase(clientPlatform, platform);
		}
	}

	/**
	 * Each environment variable element supplies one var/value pair: disabled="1" skips it, and an
	 * empty value leaves any earlier value in place.
	 */
	private void extractEnvVarSettings(Element element) {
		if (element == null) {
			return;
		}

		String disableAttr = XmlUtils.getElementAttribute(element, HORIZON_SMART_DISABLED);
		if (disableAttr != null && disableAttr.equals("1")) {
			log.info("Ignore EnvVar settings as disabled");
			return;
		}

		log.info("Get EnvVar settings");

		String key = XmlUtils.getElementAttribute(element, "var");

		String value = XmlUtils.getElementAttribute(element, "value");
		if (ArrayUtils.contains(envVarSet, key) && !StringUtils.isEmpty(value)) {
			demPolicySettingsMap.put(key, value);
		}
	}

	private void extractHorizonSmartPolicies(Element element) {
		if (element == null) {
			return;
		}

		String disableAttr = XmlUtils.getElementAttribute(element, HORIZON_SMART_DISABLED);
		if (disableAttr != null && disableAttr.equals("1")) {
			log.info("Ignore horizon smart policies as disabled");
			return;
		}

		log.info("Get horizon smart policies");

		// Missing or empty attributes leave earlier values untouched.
		for (String key : horizonSmartSet) {
			String value = XmlUtils.getElementAttribute(element, key);
			if (value != null && !value.isEmpty()) {
				demPolicySettingsMap.put(key, value);
			}
		}
	}

	/**
	 * Returns false only when both subdirectories are missing or an exception escapes; files with
	 * no root element or unmatched conditions are skipped without changing the result. Device
	 * files are applied before environment files, and the two use separate keys.
	 */
	public boolean getDEMSettings() {
		try {
			log.info("Get DEM settings");

			List<File> policyFileList = getUEMHorizonFileList(uemMountPoint + uemHorizonPath);
			List<File> envFileList = getUEMHorizonFileList(uemMountPoint + demEnvVarPath);
			if (policyFileList == null && envFileList == null) {
				log.debug("Both " + uemMountPoint + uemHorizonPath + " and " + uemMountPoint + demEnvVarPath + " do not exist");
				return false;
			}
			
			if (policyFileList != null) {
				for (File f : policyFileList) {
					String fileName = f.getName();
					log.debug("Parse the DEM file " + fileName);

					Element rootElement = XmlUtils.getRootElementFromXmlFile(f);
					// A null root element skips only this file, and the remaining files are still
					// processed.
					if (rootElement == null) {
						log.error("Parse the DEM policy file  fail as get null root element");
						continue;
					}

					if (evaluateConditions(XmlUtils.getElement(rootElement, UEM_CONDITIONS))) {
						log.info("Extract the DEM horizon smart policies as condition match successfully");
						extractHorizonSmartPolicies(XmlUtils.getElement(rootElement, HORIZON_SMART_SETTING));
					} else {
						log.info("Ignore the DEM file as condition match unsuccessfully");
					}
				}
			}
			
			if (envFileList != null) {
				for (File f : envFileList) {
					String fileName = f.getName();
					log.debug("Parse the DEM file " + fileName);

					Element rootElement = XmlUtils.getRootElementFromXmlFile(f);
					if (rootElement == null) {
						log.error("Parse the DEM EnvVar file  fail as get null root element");
						continue;
					}

					if (evaluateConditions(XmlUtils.getElement(rootElement, UEM_CONDITIONS))) {
						log.info("Extract the DEM environment variables as condition match successfully");
						extractEnvVarSettings(XmlUtils.getElement(rootElement, HORIZON_SMART_SETTING));
					} else {
						log.info("Ignore the DEM file as condition match unsuccessfully");
					}
				}
			}

			return true;
		} catch (Exception e) {
			log.error("Error parse DEM settings: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Null until a matching device file sets usb; the getters below follow the same rule for their
	 * own keys.
	 */
	public String getUSBPolicy() {
		return demPolicySettingsMap.get(HORIZON_SMART_USB);
	}

	public String getCDRPolicy() {
		return demPolicySettingsMap.get(HORIZON_SMART_CDR);
	}

	public String getClipboardPolicy() {
		return demPolicySettingsMap.get(HORIZON_SMART_CLIPBOARD);
	}

	public String getWatermarkPolicy() {
		return demPolicySettingsMap.get(ENVVAR_WATERMARK);
	}

	public String getBlockScreenCapturePolicy() {
		return demPolicySettingsMap.get(ENVVAR_BLOCK_SCREEN_CAPTURE);
	}

	public String getWatermarkImageLayout() {
		return demPolicySettingsMap.get(ENVVAR_WATERMARK_IMAGE_LAYOUT);
	}

	public String getWatermarkTextRotation() {
		return demPolicySettingsMap.get(ENVVAR_WATERMARK_TEXT_ROTATION);
	}

	public String getWatermarkOpacity() {
		return demPolicySettingsMap.get(ENVVAR_WATERMARK_OPACITY);
	}

	public String getWatermarkMargin() {
		return demPolicySettingsMap.get(ENVVAR_WATERMARK_MARGIN);
	}

	public String getWatermarkText() {
		return demPolicySettingsMap.get(ENVVAR_WATERMARK_TEXT);
	}

	public String getWatermarkFontName() {
		return demPolicySettingsMap.get(ENVVAR_WATERMARK_FONT_NAME);
	}

	public String getWatermarkFontSize() {
		return demPolicySettingsMap.get(ENVVAR_WATERMARK_FONT_SIZE);
	}
}
