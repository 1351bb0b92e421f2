/*
 * Turns a StoreQuery into a search for the index. In process, BaseQueryInterpreter walks the query
 * and calls the protected hooks here, and each hook passes one step unchanged to a single
 * SearchBuilder. build must come after process. executeQuery creates a fresh instance for every
 * query, so builder state is never shared between queries.
 */
package net.sf.ehcache.store.offheap.search;

import com.symelia.search.SearchBuilder;

import java.util.Set;

import net.sf.ehcache.search.impl.BaseQueryInterpreter;

public class StandaloneQueryInterpreter extends BaseQueryInterpreter {

  private final SearchBuilder builder = new SearchBuilder();

  /**
   * Extra attributes are requested before any query step, so they come back in each hit's
   * attributes alongside those the query names; an empty set adds nothing.
   */
  public StandaloneQueryInterpreter(Set<String> extraAttributes) {
    for (String attr : extraAttributes) {
      builder.attribute(attr);
    }
  }

  /**
   * Returns the search as assembled from the steps the builder has received so far.
   */
  public SearchBuilder.Search build() {
    return this.builder.build();
  }

  @Override
  protected void maxResults(int maxResults) {
    this.builder.maxResults(maxResults);
  }

  @Override
  protected void includeKeys(boolean include) {
    this.builder.includeKeys(include);
  }

  @Override
  protected void includeValues(boolean include) {
    this.builder.includeValues(include);
  }

  @Override
  protected void max(String name) {
    this.builder.max(name);
  }

  @Override
  protected void min(String name) {
    this.builder.min(name);
  }

  @Override
  protected void sum(String attributeName) {
    this.builder.sum(attributeName);
  }

  @Override
  protected void average(String name) {
    this.builder.average(name);
  }

  @Override
  protected void count() {
    this.builder.count();
  }

  @Override
  protected void attribute(String name) {
    this.builder.attribute(name);
  }

  @Override
  protected void attributeAscending(String name) {
    this.builder.attributeAscending(name);
  }

  @Override
  protected void attributeDescending(String name) {
    this.builder.attributeDescending(name);
  }

  @Override
  protected void groupBy(String name) {
    this.builder.groupBy(name);
  }

  @Override
  protected void ilike(String name, String regex) {
    this.builder.ilike(name, regex);
  }

  @Override
  protected void all() {
    this.builder.all();
  }

  /**
   * beginGroup and endGroup reach the builder in the order the base class emits them, which keeps
   * the nesting of grouped criteria intact.
   */
  @Override
  protected void endGroup() {
    this.builder.endGroup();
  }

  @Override
  protected void and() {
    this.builder.and();
  }

  @Override
  protected void or() {
    this.builder.or();
  }

  @Override
  protected void beginGroup() {
    this.builder.beginGroup();
  }

  @Override
  protected void term(String name, Object value) {
    this.builder.term(name, value);
  }

  @Override
  protected void notIlike(String name, String regex) {
    this.builder.notIlike(name, regex);
  }

  @Override
  protected void greaterThan(String name, Object value) {
    this.builder.greaterThan(name, value);
  }

  @Override
  protected void greaterThanEqual(String name, Object value) {
    this.builder.greaterThanEqual(name, value);
  }

  /**
   * Each bound has its own name, and both names, values and the two inclusivity flags are passed
   * through unchanged.
   */
  @Override
  protected void between(String name1, Object value1, String name2, Object value2, boolean minInclusive, boolean maxInclusive) {
    this.builder.between(name1, value1, name2, value2, minInclusive, maxInclusive);
  }

  @Override
  protected void notEqualTerm(String name, Object value) {
    this.builder.notEqualTerm(name, value);
  }

  @Override
  protected void lessThanEqual(String name, Object value) {
    this.builder.lessThanEqual(name, value);
  }

  @Override
  protected void lessThan(String name, Object value) {
    this.builder.lessThan(name, value);
  }
}
