/*
 * Holds several ActionParam descriptions on one element through its array value.
 */
package org.zenterel.framework.web.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ActionParams {
    ActionParam[] value();

}
