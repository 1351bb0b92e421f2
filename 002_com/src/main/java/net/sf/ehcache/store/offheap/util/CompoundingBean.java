/*
 * Presents several management beans as one DynamicMBean by giving each member a prefix and naming
 * its features "prefix:name". The constructor keeps DynamicMBean members as they are and wraps any
 * other object in a StandardMBean. Attribute and operation calls split the compound name at the
 * first colon, find the member by prefix and forward the call using the unprefixed name.
 * getMBeanInfo merges every member's metadata under the same prefixes, so the names it advertises
 * are the ones these calls accept.
 */
package net.sf.ehcache.store.offheap.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.ReflectionException;
import javax.management.StandardMBean;

public class CompoundingBean implements DynamicMBean {

  /**
   * Prefix to member bean, filled only in the constructor.
   */
  private final Map<String, DynamicMBean> beans = new HashMap<String, DynamicMBean>();

  public CompoundingBean(Map<String, Object> beans) throws NotCompliantMBeanException {
    for (Map.Entry<String, Object> e : beans.entrySet()) {
      if (e.getValue() instanceof DynamicMBean) {
        this.beans.put(e.getKey(), (DynamicMBean) e.getValue());
      } else {
        // With a null interface, StandardMBean looks for a management interface on the object's
        // class by naming convention, and throws NotCompliantMBeanException if it finds none.
        this.beans.put(e.getKey(), new StandardMBean(e.getValue(), null));
      }
    }
  }

  @Override
  public Object getAttribute(String attribute)
          throws AttributeNotFoundException, MBeanException, ReflectionException {
    // An unknown prefix gives AttributeNotFoundException.
    return beans.get(getPrefix(attribute)).getAttribute(getName(attribute));
  }

  @Override
  public void setAttribute(Attribute attribute)
          throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
    // The value is kept and only the name is rewritten, so the member sees its own attribute name.
    beans.get(getPrefix(attribute.getName())).setAttribute(new Attribute(getName(attribute.getName()), attribute.getValue()));
  }

  @Override
  public AttributeList getAttributes(String[] attributes) {
    // Failed lookups are left out, so the result can be shorter than the request. Returned
    // attributes keep their full compound names.
    AttributeList results = new AttributeList(attributes.length);
    for (String a : attributes) {
      try {
        // getPrefix is evaluated before the map lookup and throws for unknown prefixes, so
        // beans.get never yields null here.
        results.add(new Attribute(a, beans.get(getPrefix(a)).getAttribute(getName(a))));
      } catch (JMException e) {
        //quietly discard
      }
    }
    return results;
  }

  @Override
  public AttributeList setAttributes(AttributeList attributes) {
    AttributeList results = new AttributeList(attributes.size());
    // Returns only the attributes that were set successfully, under their original compound names.
    // Each element must be an Attribute, or the cast fails.
    for (Object o : attributes) {
      Attribute a = (Attribute) o;
      try {
        beans.get(getPrefix(a.getName())).setAttribute(new Attribute(getName(a.getName()), a.getValue()));
        results.add(a);
      } catch (JMException e) {
        //quietly discard
      }
    }
    return results;
  }

  @Override
  public Object invoke(String actionName, Object[] params, String[] signature)
          throws MBeanException, ReflectionException {
    try {
      return beans.get(getPrefix(actionName)).invoke(getName(actionName), params, signature);
    } catch (AttributeNotFoundException e) {
      // A missing separator or an unknown prefix in an operation name surfaces as
      // ReflectionException, since invoke cannot throw AttributeNotFoundException.
      throw new ReflectionException(e);
    }
  }

  private String getPrefix(String name) throws AttributeNotFoundException {
    // The name is split at the first colon only, so "store:a:b" gives prefix "store" and name
    // "a:b".
    String[] elements = name.split(":", 2);
    if (elements.length != 2 || !beans.containsKey(elements[0])) {
      throw new AttributeNotFoundException("Invalid compound attribute name");
    }
    return elements[0];
  }

  private String getName(String name) throws AttributeNotFoundException {
    // This checks only for the separator. Membership of the prefix is checked by getPrefix, which
    // each caller evaluates first.
    String[] elements = name.split(":", 2);
    if (elements.length != 2) {
      throw new AttributeNotFoundException("Invalid compound attribute name");
    }
    return elements[1];
  }

  @Override
  public MBeanInfo getMBeanInfo() {
    List<MBeanAttributeInfo> attributes = new ArrayList<MBeanAttributeInfo>();
    List<MBeanConstructorInfo> constructors = new ArrayList<MBeanConstructorInfo>();
    List<MBeanOperationInfo> operations = new ArrayList<MBeanOperationInfo>();
    List<MBeanNotificationInfo> notifications = new ArrayList<MBeanNotificationInfo>();

    // Each member's class name is appended after a colon. Members of classes A and B give ":A:B",
    // and the description becomes "Compound Bean Of :A:B". The order follows HashMap iteration, so
    // it is not fixed.
    StringBuilder compoundName = new StringBuilder();
    for (Map.Entry<String, DynamicMBean> e : beans.entrySet()) {
      String prefix = e.getKey() + ":";
      MBeanInfo info = e.getValue().getMBeanInfo();
      compoundName.append(':').append(info.getClassName());

      for (MBeanAttributeInfo a : info.getAttributes()) {
        // Each member's attribute is renamed with its prefix and keeps its type, description and
        // read, write and is flags, so the names match what getAttribute and setAttribute accept.
        attributes.add(new MBeanAttributeInfo(prefix + a.getName(), a.getType(), a.getDescription(), a.isReadable(), a.isWritable(), a.isIs()));
      }

      for (MBeanConstructorInfo c : info.getConstructors()) {
        constructors.add(new MBeanConstructorInfo(prefix + c.getName(), c.getDescription(), c.getSignature()));
      }

      for (MBeanOperationInfo o : info.getOperations()) {
        // Operations are prefixed the same way, matching invoke(), and keep their signature,
        // return type and impact.
        operations.add(new MBeanOperationInfo(prefix + o.getName(), o.getDescription(), o.getSignature(), o.getReturnType(), o.getImpact()));
      }

      for (MBeanNotificationInfo n : info.getNotifications()) {
        // Notification info has its name prefixed. Its notification types are kept unchanged.
        notifications.add(new MBeanNotificationInfo(n.getNotifTypes(), prefix + n.getName(), n.getDescription()));
      }
    }
    return new MBeanInfo(CompoundingBean.class.getName(), "Compound Bean Of " + compoundName,
            attributes.toArray(new MBeanAttributeInfo[0]), constructors.toArray(new MBeanConstructorInfo[0]),
            operations.toArray(new MBeanOperationInfo[0]), notifications.toArray(new MBeanNotificationInfo[0]));
  }
}
