/*
 * Stand-in for Capacitor's CapacitorPlugin: the plugin id, and the activity request codes that the
 * plugin handles itself.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name();

    int[] requestCodes() default {};
}
