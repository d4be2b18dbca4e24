/*
 * Groups the column annotations; Functional applies only to fields and is kept at run time, so it
 * can be read through reflection.
 */
package com.sylaria.core.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Holder of the model column annotations.
 */
public @interface Odoo {

    /**
     * A computed column: when the values being saved contain one of {@link #depends()}, the
     * model's public method {@link #method()} is called with those values (an OValues) and its
     * result is stored in the column when {@link #store()} is true.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface Functional {
        String[] depends();

        String method();

        boolean store();
    }
}
