package com.symelia.search;

/**
 * Context an index operation is carried out in; handed along with each operation.
 */
public interface ProcessingContext {
}
