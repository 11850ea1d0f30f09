/*
 * Runtime annotation on a type that carries an adapter mode, which is AdapterMode.DEFAULT when
 * none is given.
 */
package org.torrebex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.torrebex.adapter.AdapterMode;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Configured {
    AdapterMode mode() default AdapterMode.DEFAULT;
}
