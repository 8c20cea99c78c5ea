/*
 * Models one named, typed attribute of a PKCS#11 object and renders it as an XML Attribute
 * element. The element's type attribute is the enum's wire name, and its text is whichever stored
 * value matches that type.
 */
package com.vmware.vdi.agent.standalone.certLogon;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Pkcs11Attribute {
   /**
    * Each constant carries the string that toString writes into the type attribute.
    */
   public enum Pkcs11AttributeType {
      PKCS11ATTRTYPE_BOOL("bool"),
      PKCS11ATTRTYPE_ULONG("ulong"),
      PKCS11ATTRTYPE_STRING("string"),
      PKCS11ATTRTYPE_ENCODED("base64");

      private String typeName;

      Pkcs11AttributeType(String name) {
         typeName = name;
      }

      @Override
      public String toString() {
         return typeName;
      }
   }

   private String name;
   private Pkcs11AttributeType type;
   /**
    * Only the field that matches type is serialized; unset fields stay false, 0 or null.
    */
   private boolean bValue;
   private int iValue;
   private String sValue;

   public Pkcs11Attribute(String attrName,
         Pkcs11AttributeType attrType) throws Exception {

      name = attrName;
      type = attrType;
   }

   public String getName() {
      return name;
   }

   public Pkcs11AttributeType getType() {
      return type;
   }

   public void setValue(boolean value) {
      bValue = value;
   }

   public void setValue(int value) {
      iValue = value;
   }

   public void setValue(String value) {
      sValue = value;
   }

   /**
    * For example, a ULONG attribute after setValue(5) renders with type="ulong" and text 5.
    * ENCODED and STRING both write the string value.
    */
   public Element toXml() {
      Element element = DocumentHelper.createElement("Attribute");
      element.addAttribute("name", name);
      element.addAttribute("type", type.toString());
      switch (type) {
         case PKCS11ATTRTYPE_BOOL:
            element.setText(String.valueOf(bValue));
            break;
         case PKCS11ATTRTYPE_ULONG:
            element.setText(String.valueOf(iValue));
            break;
         case PKCS11ATTRTYPE_ENCODED:
         case PKCS11ATTRTYPE_STRING:
            element.setText(sValue);
            break;
      }
      return element;
   }
}
