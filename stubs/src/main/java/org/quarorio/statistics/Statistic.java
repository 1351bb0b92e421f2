/*
 * Stand-in for the statistics library's annotation of the same name.
 */
package org.quarorio.statistics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter whose value is a statistic of its object.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Statistic {

    String name();

    String[] tags() default {};
}
