/*
 * Stand-in for the statistics library's interface of the same name.
 */
package org.quarorio.statistics.observer;

/**
 * Told when an operation begins and with which outcome it ends.
 *
 * @param <T> the outcome type
 */
public interface OperationObserver<T extends Enum<T>> {

    void begin();

    void end(T outcome);
}
