/*
 * Runtime-visible annotation carrying a single mandatory string value.
 */
package org.zenterel.framework.web.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Upload {
    String value();

}
