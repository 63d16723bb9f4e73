/*
 * Pairs a source subclass with the target subclass to map it to; it is repeatable on methods and
 * meta-annotations and kept only in class files.
 */
package org.mapstruct;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Maps a source subclass to a target subclass. */
@Repeatable(SubclassMappings.class)
@Target({ElementType.METHOD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.CLASS)
public @interface SubclassMapping {

    Class<?> source();

    Class<?> target();
}
