package com.symelia.search;

/**
 * An indexable attribute that represents an enum.
 *
 */
public interface NVPairEnum extends NVPair {
  
  /**
   * 
   * @return the fully qualified name of the enum class.
   */
  String getClassName();
  
  /**
   * 
   * @return the ordinal of the enum when instance was declared
   */
  int getOrdinal();
}
