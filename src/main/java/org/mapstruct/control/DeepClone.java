/*
 * Marker annotation without members, kept in class files, not at runtime.
 */
package org.mapstruct.control;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface DeepClone {
}
