/*
 * Holds several SubclassMapping entries on one method; the compiler uses it automatically when
 * that annotation is repeated.
 */
package org.mapstruct;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Container for repeated {@link SubclassMapping} annotations. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface SubclassMappings {

    SubclassMapping[] value();
}
