package org.mapstruct;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method as a MapStruct condition. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface Condition {
}
