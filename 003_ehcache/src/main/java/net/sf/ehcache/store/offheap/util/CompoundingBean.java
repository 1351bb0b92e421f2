/*
 * Shows several MBeans as one DynamicMBean, each under its own string prefix. Attribute and
 * operation names take the form "prefix:name": getPrefix picks the target bean, getName gives the
 * rest, and the call is forwarded under that inner name. getMBeanInfo merges the metadata of all
 * the beans and puts the same prefix on each attribute, constructor, operation and notification
 * name, so the names it advertises are the ones the forwarding methods accept.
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

/**
 * Compounds DynamicMBean objects into one namespace
 */
public class CompoundingBean implements DynamicMBean {
  /**
   * Maps each prefix to its bean; filled by the constructor and not changed afterwards.
   */
  private final Map<String, DynamicMBean> beans = new HashMap<String, DynamicMBean>();

  /**
   * Objects that are not already DynamicMBeans are wrapped in StandardMBean with a null interface,
   * so JMX looks for the interface by its naming convention; a noncompliant object makes the
   * constructor throw NotCompliantMBeanException.
   */
  public CompoundingBean(Map<String, Object> beans) throws NotCompliantMBeanException {
    for (Map.Entry<String, Object> e : beans.entrySet()) {
      if (e.getValue() instanceof DynamicMBean) {
        this.beans.put(e.getKey(), (DynamicMBean) e.getValue());
      } else {
        this.beans.put(e.getKey(), new StandardMBean(e.getValue(), null));
      }
    }
  }

  @Override
  public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
    // An unknown prefix gives AttributeNotFoundException.
    return beans.get(getPrefix(attribute)).getAttribute(getName(attribute));
  }

  @Override
  public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
    // The value is rewrapped under the inner name, so the target bean sees its own attribute name;
    // a missing colon or unknown prefix gives AttributeNotFoundException.
    beans.get(getPrefix(attribute.getName())).setAttribute(new Attribute(getName(attribute.getName()), attribute.getValue()));
  }

  @Override
  public AttributeList getAttributes(String[] attributes) {
    // Names that fail, through a bad prefix or a JMException from the target, are silently left
    // out, so the result can be shorter than the request; returned attributes keep their full
    // compound names.
    AttributeList results = new AttributeList(attributes.length);
    for (String attribute : attributes) {
      try {
        results.add(new Attribute(attribute, beans.get(getPrefix(attribute)).getAttribute(getName(attribute))));
      } catch (JMException e) {
        // ignore
      }
    }
    return results;
  }

  @Override
  public AttributeList setAttributes(AttributeList attributes) {
    // Only the attributes that were set without a JMException are returned, still under their
    // compound names.
    AttributeList results = new AttributeList(attributes.size());
    for (Object o : attributes) {
      Attribute attribute = (Attribute) o;
      try {
        beans.get(getPrefix(attribute.getName())).setAttribute(new Attribute(getName(attribute.getName()), attribute.getValue()));
        results.add(attribute);
      } catch (JMException e) {
        // ignore
      }
    }
    return results;
  }

  @Override
  public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
    try {
      // For example "cache:flush" invokes "flush" on the bean registered as "cache".
      return beans.get(getPrefix(actionName)).invoke(getName(actionName), params, signature);
    } catch (AttributeNotFoundException e) {
      // invoke cannot declare AttributeNotFoundException, so a malformed or unknown prefix
      // surfaces as a ReflectionException.
      throw new ReflectionException(e);
    }
  }

  private String getPrefix(String name) throws AttributeNotFoundException {
    // Splits only at the first colon, so "a:b:c" gives prefix "a" and name "b:c". A name with no
    // colon or with an unknown prefix is rejected.
    String[] elements = name.split(":", 2);
    if (elements.length != 2 || !beans.containsKey(elements[0])) {
      throw new AttributeNotFoundException("Invalid compound attribute name");
    }
    return elements[0];
  }

  /**
   * Does not check the prefix itself; every caller evaluates getPrefix first in the same
   * expression, so an unknown prefix is already rejected.
   */
  private String getName(String name) throws AttributeNotFoundException {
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

    StringBuilder compoundName = new StringBuilder();

    for (Map.Entry<String, DynamicMBean> e : beans.entrySet()) {
      String prefix = e.getKey() + ":";
      MBeanInfo info = e.getValue().getMBeanInfo();

      // Each bean's class name is appended after a colon, so beans of classes Foo and Bar give the
      // description "Compound Bean Of :Foo:Bar", in the map's iteration order, which a HashMap
      // does not fix.
      compoundName.append(':').append(info.getClassName());

      for (MBeanAttributeInfo a : info.getAttributes()) {
        attributes.add(new MBeanAttributeInfo(prefix + a.getName(), a.getType(), a.getDescription(), a.isReadable(), a.isWritable(), a.isIs()));
      }
      for (MBeanConstructorInfo c : info.getConstructors()) {
        constructors.add(new MBeanConstructorInfo(prefix + c.getName(), c.getDescription(), c.getSignature()));
      }
      for (MBeanOperationInfo o : info.getOperations()) {
        operations.add(new MBeanOperationInfo(prefix + o.getName(), o.getDescription(), o.getSignature(), o.getReturnType(), o.getImpact()));
      }
      for (MBeanNotificationInfo n : info.getNotifications()) {
        // For notifications the prefix goes on the notification class name, while the notification
        // types are kept as they are.
        notifications.add(new MBeanNotificationInfo(n.getNotifTypes(), prefix + n.getName(), n.getDescription()));
      }
    }
    // The merged info reports CompoundingBean as its class name, whatever the classes of the
    // wrapped beans.
    return new MBeanInfo(CompoundingBean.class.getName(),
            "Compound Bean Of " + compoundName,
            attributes.toArray(new MBeanAttributeInfo[0]),
            constructors.toArray(new MBeanConstructorInfo[0]),
            operations.toArray(new MBeanOperationInfo[0]),
            notifications.toArray(new MBeanNotificationInfo[0]));
  }
}
