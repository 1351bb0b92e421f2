package com.symelia.search;

/**
 * The context of an operation that has no caller to report to.
 */
public class NullProcessingContext implements ProcessingContext {
}
