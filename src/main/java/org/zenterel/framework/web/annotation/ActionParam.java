/*
 * Runtime-visible description of one action parameter, where only required has a default, false.
 */
package org.zenterel.framework.web.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ActionParam {
    String name();
    String text();
    boolean required() default false;
    String type();
    String in();
}
