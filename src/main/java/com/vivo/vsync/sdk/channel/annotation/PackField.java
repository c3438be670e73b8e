package com.vivo.vsync.sdk.channel.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that is packed when its object goes over the link; in a class that marks any
 * field, the unmarked ones stay local. order numbers the marked fields.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PackField {
    int order();
}
