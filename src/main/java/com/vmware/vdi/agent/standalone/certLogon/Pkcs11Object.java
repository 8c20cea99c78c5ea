/*
 * Groups a list of attributes into a PKCS#11 object with a numeric handle and renders it as an
 * Object XML element with nested Attributes.
 */
package com.vmware.vdi.agent.standalone.certLogon;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Pkcs11Object {
   private static final int objectId = 1;
   /**
    * Shared by all instances across every request, so handles keep rising: two objects in one
    * listing get 1 and 2, and the next listing starts at 3.
    */
   private static AtomicInteger count = new AtomicInteger(1);
   private int id = objectId;
   private List<Pkcs11Attribute> attributes;

   public Pkcs11Object(List<Pkcs11Attribute> attrs) throws Exception {
      // getAndIncrement keeps handles unique across threads; the value taken from objectId is
      // always replaced here.
      id = count.getAndIncrement();
      attributes = attrs;
   }

   public Element toXml() {
      Element objElement = DocumentHelper.createElement("Object");
      objElement.addAttribute("handle", String.valueOf(id));

      Element attrsElement = DocumentHelper.createElement("Attributes");
      // A null attribute list throws here.
      for (Pkcs11Attribute attr : attributes) {
         attrsElement.add(attr.toXml());
      }
      objElement.add(attrsElement);

      return objElement;
   }

   public int getId() {
      return id;
   }
}
