package com.symelia.search;

/**
 * Result of an IndexQuery operation. 
 */
public interface NonGroupedQueryResult extends IndexQueryResult {
  /**
   * Returns the key associated with this slice of attributes. This value can be null if this
   * is a result of a {@link Assemblage#execute(com.symelia.search.IndexQuery) } operation.
   * @return the Key as a String.
   */
  public String getKey();

  /**
   * Returns a value object associated with this slice of attributes. This value can be null if this
   * is a result of a {@link Assemblage#execute(com.symelia.search.IndexQuery) } operation.
   * @return a ValueID or null.
   */
  public ValueID getValue();

}
