// Stand-in for the maker's message framework (mfwj): one named item of a PropertyBag, a text value or a nested bag.
package com.vmware.vdi.mfwj;

public class PropertyItem {
   final String name;
   String value;
   PropertyBag bag;

   PropertyItem(String name, String value) {
      this.name = name;
      this.value = value;
   }

   PropertyItem(String name, PropertyBag bag) {
      this.name = name;
      this.bag = bag;
   }

   public boolean isBag() {
      return bag != null;
   }

   public PropertyBag getBag() {
      return bag;
   }

   @Override
   public String toString() {
      return name + "=" + (isBag() ? bag.toString() : value);
   }
}
