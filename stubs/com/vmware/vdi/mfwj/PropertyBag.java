// Stand-in for the maker's message framework (mfwj): an ordered bag of named text values and nested bags.
package com.vmware.vdi.mfwj;

import java.util.ArrayList;
import java.util.List;

public class PropertyBag {
   private final List<PropertyItem> items = new ArrayList<PropertyItem>();

   private PropertyItem find(String name) {
      for (PropertyItem item : items) {
         if (item.name.equals(name)) {
            return item;
         }
      }
      return null;
   }

   /** Appends a value, keeping any earlier item of that name. */
   public void add(String name, String value) {
      items.add(new PropertyItem(name, value));
   }

   public void addBool(String name, boolean value) {
      add(name, Boolean.toString(value));
   }

   public void addBag(String name, PropertyBag bag) {
      items.add(new PropertyItem(name, bag));
   }

   /** Sets the value of the first item of that name, or appends it. */
   public void set(String name, String value) {
      PropertyItem item = find(name);
      if (item == null) {
         add(name, value);
      } else {
         item.value = value;
         item.bag = null;
      }
   }

   public void setLong(String name, long value) {
      set(name, Long.toString(value));
   }

   /** The text value of the first item of that name, else the default. */
   public String get(String name, String defaultValue) {
      PropertyItem item = find(name);
      return (item == null || item.isBag()) ? defaultValue : item.value;
   }

   /** The first nested bag of that name, else null. */
   public PropertyBag getBag(String name) {
      PropertyItem item = find(name);
      return (item == null) ? null : item.getBag();
   }

   public int size() {
      return items.size();
   }

   public PropertyItem getPropertyItem(int index) {
      return items.get(index);
   }

   public void clear() {
      items.clear();
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder("{");
      for (int i = 0; i < items.size(); i++) {
         if (i > 0) {
            sb.append(", ");
         }
         sb.append(items.get(i));
      }
      return sb.append('}').toString();
   }
}
