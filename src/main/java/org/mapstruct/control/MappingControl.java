/*
 * Repeatable annotation, allowed only on other annotation types, that names one Use option; Use
 * lists built-in conversion, complex mapping, direct assignment and mapping method.
 */
package org.mapstruct.control;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Repeatable(MappingControls.class)
@Target({ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.CLASS)
public @interface MappingControl {

    Use value();

    enum Use {
        BUILT_IN_CONVERSION,
        COMPLEX_MAPPING,
        DIRECT,
        MAPPING_METHOD
    }
}
