package com.symelia.offheapstore.paging;

/**
 * The primary method of obtaining and recycling pages.
 */
public interface PageSource {

  /**
   * Allocate a new page with the given size.
   *
   * @param size requested page size
   * @param thief whether the <b>new</b> page will be able to steal pages
   * @param victim whether the <b>new</b> page will be victim to page stealing
   * @param owner storage area that will own this page (may be null)
   * 
   * @return a page of the requested size or {@code null} if no page of the requested size can be allocated
   */
  Page allocate(int size, boolean thief, boolean victim, OffHeapStorageArea owner);

  /**
   * Free the indicated page.  Caller ensures that {@code page} will not be used after this call.
   *
   * @param page page to free
   */
  void free(Page page);

}
