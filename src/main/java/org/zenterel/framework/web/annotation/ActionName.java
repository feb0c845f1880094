/*
 * Runtime-visible annotation pairing an action's identifier with a display text, both mandatory.
 */
package org.zenterel.framework.web.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ActionName {
    String name();
    String text();
}
