/*
 * Translates an Ehcache query into a search library query by forwarding each BaseQueryInterpreter
 * hook to one shared SearchBuilder. Projections, aggregates, ordering, grouping and criteria are
 * each recorded as the matching builder call, and build() returns the finished search once the
 * query has been processed. And, Or and In criteria become builder groups: a group is opened,
 * marked and or or, its children are added, and it is closed, so nesting in the query becomes
 * nesting of groups. Execution hints are ignored.
 */
package net.sf.ehcache.store.offheap.search;

import com.symelia.search.SearchBuilder;

import java.util.Set;

import net.sf.ehcache.search.ExecutionHints;
import net.sf.ehcache.search.expression.And;
import net.sf.ehcache.search.expression.Between;
import net.sf.ehcache.search.expression.Criteria;
import net.sf.ehcache.search.expression.EqualTo;
import net.sf.ehcache.search.expression.GreaterThan;
import net.sf.ehcache.search.expression.GreaterThanOrEqual;
import net.sf.ehcache.search.expression.ILike;
import net.sf.ehcache.search.expression.InCollection;
import net.sf.ehcache.search.expression.IsNull;
import net.sf.ehcache.search.expression.LessThan;
import net.sf.ehcache.search.expression.LessThanOrEqual;
import net.sf.ehcache.search.expression.NotEqualTo;
import net.sf.ehcache.search.expression.NotILike;
import net.sf.ehcache.search.expression.NotNull;
import net.sf.ehcache.search.expression.Or;
import net.sf.ehcache.search.impl.BaseQueryInterpreter;

final class StandaloneQueryInterpreter extends BaseQueryInterpreter {

  /**
   * Accumulates state across every hook call, so one interpreter describes exactly one query.
   */
  private final SearchBuilder builder = new SearchBuilder();
  /**
   * The extra attributes are requested first, before any hook adds to the builder.
   */
  StandaloneQueryInterpreter(Set<String> extraAttributes) {
    for (String attr : extraAttributes) {
      builder.attribute(attr);
    }
  }

  /**
   * Only meaningful after the whole query has been fed through the hooks, since it returns
   * whatever the builder has gathered so far.
   */
  SearchBuilder.Search build() {
    return builder.build();
  }

  @Override
  protected void maxResults(int maxResults) {
    builder.maxResults(maxResults);
  }

  @Override
  protected void includeKeys(boolean include) {
    builder.includeKeys(include);
  }

  @Override
  protected void includeValues(boolean include) {
    builder.includeValues(include);
  }

  @Override
  protected void max(String name) {
    builder.max(name);
  }

  @Override
  protected void min(String name) {
    builder.min(name);
  }

  @Override
  protected void sum(String attributeName) {
    builder.sum(attributeName);
  }

  @Override
  protected void average(String name) {
    builder.average(name);
  }

  @Override
  protected void count() {
    builder.count();
  }

  @Override
  protected void attribute(String name) {
    builder.attribute(name);
  }

  @Override
  protected void attributeAscending(String name) {
    builder.attributeAscending(name);
  }

  @Override
  protected void attributeDescending(String name) {
    builder.attributeDescending(name);
  }

  @Override
  protected void groupBy(String name) {
    builder.groupBy(name);
  }

  @Override
  protected void ilike(ILike criteria) {
    // The criterion's regex is passed to the builder as is, with no conversion here.
    builder.ilike(criteria.getAttributeName(), criteria.getRegex());
  }

  @Override
  protected void all() {
    builder.all();
  }

  @Override
  protected void and(And criteria) {
    // The group must be opened and marked before the children are processed, and closed after;
    // processCriteria may open nested groups, so And(a, Or(b, c)) becomes group(and: a, group(or:
    // b, c)).
    builder.beginGroup();
    builder.and();
    for (Criteria element : criteria.getCriterion()) {
      processCriteria(element);
    }
    builder.endGroup();
  }

  @Override
  protected void or(Or criteria) {
    builder.beginGroup();
    builder.or();
    for (Criteria element : criteria.getCriterion()) {
      processCriteria(element);
    }
    builder.endGroup();
  }

  @Override
  protected void equalTo(EqualTo term) {
    builder.term(term.getAttributeName(), term.getValue());
  }

  @Override
  protected void notIlike(NotILike criteria) {
    builder.notIlike(criteria.getAttributeName(), criteria.getRegex());

  }

  @Override
  protected void isNull(IsNull criteria) {
    builder.isNull(criteria.getAttributeName());
  }

  @Override
  protected void notNull(NotNull criteria) {
    builder.notNull(criteria.getAttributeName());
  }

  @Override
  protected void greaterThan(GreaterThan criteria) {
    builder.greaterThan(criteria.getAttributeName(), criteria.getComparableValue());

  }

  @Override
  protected void greaterThanEqual(GreaterThanOrEqual criteria) {
    builder.greaterThanEqual(criteria.getAttributeName(), criteria.getComparableValue());
  }

  @Override
  protected void between(Between b) {
    // The attribute name is passed twice, once for each bound, together with the two inclusivity
    // flags taken from the Between criterion.
    builder.between(b.getAttributeName(), b.getMin(), b.getAttributeName(), b.getMax(), b.isMinInclusive(), b.isMaxInclusive());
  }

  @Override
  protected void notEqualTerm(NotEqualTo term) {
    builder.notEqualTerm(term.getAttributeName(), term.getValue());
  }

  @Override
  protected void lessThanEqual(LessThanOrEqual lte) {
    builder.lessThanEqual(lte.getAttributeName(), lte.getComparableValue());
  }

  @Override
  protected void lessThan(LessThan lt) {
    builder.lessThan(lt.getAttributeName(), lt.getComparableValue());

  }

  @Override
  protected void in(InCollection criteria) {
    // A membership test becomes an or group of equality terms, one per value; for attribute "age"
    // with values {1, 2} this builds group(or: age=1, age=2) through equalTo.
    builder.beginGroup();
    builder.or();
    for (Object value : criteria.values()) {
      equalTo(new EqualTo(criteria.getAttributeName(), value));
    }
    builder.endGroup();
  }

  /**
   * Hints never reach the builder, so they have no effect on the search built here.
   */
  @Override
  protected void setHints(ExecutionHints hints) {
    //no-op
  }
}
