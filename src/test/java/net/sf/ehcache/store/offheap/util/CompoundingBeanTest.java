/*
 * Checks a bean that merges several MBeans, each under a name, into one, addressing attributes and
 * operations as "name:member". Reads, writes and invocations must reach the right object, whether
 * it is a plain object or a StandardMBean wrapper. A name without a prefix must be refused.
 */
package net.sf.ehcache.store.offheap.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.ReflectionException;
import javax.management.StandardMBean;

import org.junit.Test;

public class CompoundingBeanTest {

  /**
   * Standard MBean naming: getCount and setCount form the Count attribute, and reset is an
   * operation.
   */
  public interface CounterMBean {
    int getCount();

    void setCount(int count);

    void reset();
  }

  public static class Counter implements CounterMBean {
    private int count;

    @Override
    public int getCount() {
      return count;
    }

    @Override
    public void setCount(int count) {
      this.count = count;
    }

    @Override
    public void reset() {
      count = 0;
    }
  }

  private final Counter plain = new Counter();
  private final Counter dynamic = new Counter();

  private CompoundingBean compound() throws Exception {
    Map<String, Object> beans = new HashMap<String, Object>();
    beans.put("plain", plain);
    // The second Counter is wrapped in a StandardMBean over the same interface, so both kinds of
    // bean are served.
    beans.put("dyn", new StandardMBean(dynamic, CounterMBean.class));
    return new CompoundingBean(beans);
  }

  @Test
  public void servesBothBeansUnderPrefixedNames() throws Exception {
    CompoundingBean bean = compound();
    plain.setCount(3);
    // A write through the compound bean must reach the wrapped Counter itself.
    bean.setAttribute(new Attribute("dyn:Count", 9));
    assertEquals(3, bean.getAttribute("plain:Count"));
    assertEquals(9, dynamic.getCount());

    bean.invoke("plain:reset", new Object[0], new String[0]);
    assertEquals(0, plain.getCount());
    // Of the three names only "dyn:Count" resolves; the unknown member and the unprefixed name are
    // left out of the list without an exception.
    assertEquals(1, bean.getAttributes(new String[] {"dyn:Count", "dyn:Missing", "Count"}).size());

    List<String> names = new ArrayList<String>();
    for (MBeanAttributeInfo info : bean.getMBeanInfo().getAttributes()) {
      names.add(info.getName());
    }
    // The bean's info lists attributes under their prefixed names; the assertion message prints
    // all names if one is missing.
    assertTrue(names.toString(), names.contains("plain:Count") && names.contains("dyn:Count"));
  }

  @Test
  public void nameWithoutPrefixIsRefused() throws Exception {
    CompoundingBean bean = compound();
    try {
      bean.getAttribute("Count");
      fail();
    } catch (AttributeNotFoundException e) {
      assertEquals("Invalid compound attribute name", e.getMessage());
    }
    try {
      // invoke reports a bad name differently from getAttribute: it throws a ReflectionException
      // whose cause is the AttributeNotFoundException.
      bean.invoke("reset", new Object[0], new String[0]);
      fail();
    } catch (ReflectionException e) {
      assertTrue(e.getCause() instanceof AttributeNotFoundException);
    }
  }
}
