/*
 * Reads the flat prefix-form stack from left to right with a single cursor, pos, shared by
 * translate and the recursive next. Each call to next consumes one operation with all its operands
 * and leaves pos on the following item. criterion looks up the attribute's type in the schema and
 * lets ValueType build term and range queries. present and butNot build the presence and exclusion
 * clauses used by NULL, NOT_NULL and the negated forms.
 */
package com.symelia.search;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

/**
 * Turns a query stack (see {@link SearchBuilder}) into a Lucene query. A criterion on
 * an attribute no document has held matches nothing (NULL matches every document); NOT_TERM and
 * NOT_ILIKE match only documents that hold the attribute.
 */
final class QueryTranslator {

  private final Map<String, LuceneIndexManager.AttributeProperties> schema;
  private final List<Object> stack;
  /**
   * Index of the next unread stack item; starts at 0 and only moves forward.
   */
  private int pos;

  QueryTranslator(Map<String, LuceneIndexManager.AttributeProperties> schema, List<Object> stack) {
    this.schema = schema;
    this.stack = stack;
  }

  /**
   * An empty stack matches every document; several top-level criteria must all match.
   */
  Query translate() throws IndexException {
    if (stack.isEmpty()) {
      return new MatchAllDocsQuery();
    }
    // Each top-level criterion becomes a MUST clause, so TERM a=1 followed by NOT_NULL b requires
    // both.
    BooleanQuery all = new BooleanQuery();
    while (pos < stack.size()) {
      all.add(next(), Occur.MUST);
    }
    return all;
  }

  private Query next() throws IndexException {
    StackOperations op = (StackOperations) stack.get(pos++);
    switch (op) {
      case ALL:
        return new MatchAllDocsQuery();
      case BEGIN_GROUP:
        // Consumes the AND/OR marker after BEGIN_GROUP; anything other than OR gives MUST.
        Occur occur = stack.get(pos++) == StackOperations.OR ? Occur.SHOULD : Occur.MUST;
        BooleanQuery group = new BooleanQuery();
        // Nested groups consume their own END_GROUP inside the recursive call, so only this
        // level's marker stops the loop; pos++ then skips it.
        while (stack.get(pos) != StackOperations.END_GROUP) {
          group.add(next(), occur);
        }
        pos++;
        return group;
      case NULL:
        // Lucene matches nothing with a lone MUST_NOT clause, so this starts from all documents
        // and removes those that hold the attribute.
        return butNot(new MatchAllDocsQuery(), present((String) stack.get(pos++)));
      case NOT_NULL:
        return present((String) stack.get(pos++));
      case BETWEEN:
        NVPair min = (NVPair) stack.get(pos++);
        NVPair max = (NVPair) stack.get(pos++);
        BooleanQuery between = new BooleanQuery();
        // Operands are read in the order min pair, max pair, min flag, max flag: BETWEEN age 18,
        // 65, true, false gives age >= 18 AND age < 65.
        between.add(criterion((Boolean) stack.get(pos++) ? StackOperations.GREATER_THAN_EQUAL : StackOperations.GREATER_THAN, min), Occur.MUST);
        between.add(criterion((Boolean) stack.get(pos++) ? StackOperations.LESS_THAN_EQUAL : StackOperations.LESS_THAN, max), Occur.MUST);
        return between;
      case NOT_TERM:
      case NOT_ILIKE:
        NVPair pair = (NVPair) stack.get(pos++);
        // Limits the negation to documents holding the attribute, so NOT_TERM x=1 skips documents
        // that have no x.
        return butNot(present(pair.getName()), criterion(op == StackOperations.NOT_TERM ? StackOperations.TERM : StackOperations.ILIKE, pair));
      default:
        // Covers TERM, ILIKE and the four comparisons; criterion throws for any other operation
        // here.
        return criterion(op, (NVPair) stack.get(pos++));
    }
  }

  private Query criterion(StackOperations op, NVPair pair) throws IndexException {
    String name = pair.getName();
    Object value = pair.getObjectValue();
    LuceneIndexManager.AttributeProperties attribute = schema.get(name);
    if (attribute == null) {
      // An empty BooleanQuery matches no document, so an unknown attribute gives no hits rather
      // than an error.
      return new BooleanQuery();
    }
    ValueType type = attribute.getType();
    switch (op) {
      case TERM:
        return type.term(name, value);
      case ILIKE:
        if (type != ValueType.STRING || !(value instanceof String)) {
          throw new IndexException("ILIKE needs a string attribute and pattern: " + name);
        }
        // Both the pattern and the stored copy are lower case, so "Ab*" matches "abc" and "ABD".
        return new WildcardQuery(new Term(ValueType.LOWER_CASE_PREFIX + name, ((String) value).toLowerCase(Locale.ROOT)));
      case GREATER_THAN:
        return type.range(name, value, null, false, false);
      case GREATER_THAN_EQUAL:
        return type.range(name, value, null, true, false);
      case LESS_THAN:
        return type.range(name, null, value, false, false);
      case LESS_THAN_EQUAL:
        return type.range(name, null, value, false, true);
      default:
        throw new IndexException("Unexpected query stack operation " + op);
    }
  }

  private static Query present(String name) {
    // Matches documents whose presence field carries the attribute name.
    return new TermQuery(new Term(CacheIndex.PRESENT_FIELD, name));
  }

  private static Query butNot(Query must, Query mustNot) {
    BooleanQuery q = new BooleanQuery();
    q.add(must, Occur.MUST);
    q.add(mustNot, Occur.MUST_NOT);
    return q;
  }
}
