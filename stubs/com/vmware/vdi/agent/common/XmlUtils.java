// Stand-in for the maker's agent common library: XmlUtils, static helpers on dom4j for the IPC and policy XML.
package com.vmware.vdi.agent.common;

import java.io.File;
import java.io.StringReader;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.vmware.vdi.logger.Logger;

/**
 * Lookups that may return null: getElement, getElementAttribute, getTextValueOrNull.
 * Lookups of a required child, attribute or value throw XmlUtilsException when it is
 * missing or does not parse.
 */
public class XmlUtils {
   private static Logger log = Logger.getLogger(XmlUtils.class);

   public static class XmlUtilsException extends Exception {
      private static final long serialVersionUID = 1L;

      public XmlUtilsException(String message) {
         super(message);
      }

      public XmlUtilsException(String message, Throwable cause) {
         super(message, cause);
      }
   }

   public static Element getRootElementFromXmlString(String xml) throws XmlUtilsException {
      try {
         Document doc = SAXReader.createDefault().read(new StringReader(xml));
         return doc.getRootElement();
      } catch (DocumentException e) {
         throw new XmlUtilsException("Failed to parse xml: " + e.getMessage(), e);
      }
   }

   /** The file's root element, or null (logged) when the file can't be read as XML. */
   public static Element getRootElementFromXmlFile(File file) {
      try {
         return SAXReader.createDefault().read(file).getRootElement();
      } catch (DocumentException e) {
         log.error("Failed to parse xml file " + file + ": " + e.getMessage());
         return null;
      }
   }

   /** The element as XML text, without an XML declaration. */
   public static String toString(Element element) {
      return element.asXML();
   }

   public static String getElementName(Element element) {
      return element.getName();
   }

   public static List<Element> getAllChildElements(Element element) {
      return element.elements();
   }

   /** The first child element. */
   public static Element getChildElement(Element element) throws XmlUtilsException {
      List<Element> children = requireElement(element, "child").elements();
      if (children.isEmpty()) {
         throw new XmlUtilsException("Element " + element.getName() + " has no child element");
      }
      return children.get(0);
   }

   /** The child element of that name. */
   public static Element getChildElement(Element element, String name) throws XmlUtilsException {
      Element child = getElement(requireElement(element, name), name);
      if (child == null) {
         throw new XmlUtilsException("Element " + element.getName() + " has no child element " + name);
      }
      return child;
   }

   /** The child element of that name, or null. */
   public static Element getElement(Element element, String name) {
      return (element == null) ? null : element.element(name);
   }

   /** The attribute's value, or null. */
   public static String getElementAttribute(Element element, String name) {
      return element.attributeValue(name);
   }

   public static int getElementIntegerAttribute(Element element, String name) throws XmlUtilsException {
      return toInt(requireAttribute(element, name), "Attribute " + name);
   }

   public static long getElementLongAttribute(Element element, String name) throws XmlUtilsException {
      return toLong(requireAttribute(element, name), "Attribute " + name);
   }

   public static boolean getElementBooleanAttribute(Element element, String name) throws XmlUtilsException {
      return Boolean.parseBoolean(requireAttribute(element, name).trim());
   }

   /** The element's text. */
   public static String getTextValue(Element element) throws XmlUtilsException {
      return requireElement(element, "text").getText();
   }

   /** The text of the child element of that name. */
   public static String getTextValue(Element element, String name) throws XmlUtilsException {
      return getChildElement(element, name).getText();
   }

   /** The text of the child element of that name, or null. */
   public static String getTextValueOrNull(Element element, String name) {
      Element child = getElement(element, name);
      return (child == null) ? null : child.getText();
   }

   public static boolean getBooleanValue(Element element, String name) throws XmlUtilsException {
      return Boolean.parseBoolean(getTextValue(element, name).trim());
   }

   public static int getIntValue(Element element, String name) throws XmlUtilsException {
      return toInt(getTextValue(element, name), "Value of " + name);
   }

   public static long getLongValue(Element element, String name) throws XmlUtilsException {
      return toLong(getTextValue(element, name), "Value of " + name);
   }

   private static int toInt(String value, String what) throws XmlUtilsException {
      try {
         return Integer.parseInt(value.trim());
      } catch (NumberFormatException e) {
         throw new XmlUtilsException(what + " is not an integer: " + value, e);
      }
   }

   private static long toLong(String value, String what) throws XmlUtilsException {
      try {
         return Long.parseLong(value.trim());
      } catch (NumberFormatException e) {
         throw new XmlUtilsException(what + " is not a long: " + value, e);
      }
   }

   private static Element requireElement(Element element, String what) throws XmlUtilsException {
      if (element == null) {
         throw new XmlUtilsException("No element to read " + what + " from");
      }
      return element;
   }

   private static String requireAttribute(Element element, String name) throws XmlUtilsException {
      String value = requireElement(element, name).attributeValue(name);
      if (value == null) {
         throw new XmlUtilsException("Element " + element.getName() + " has no attribute " + name);
      }
      return value;
   }
}
