/*
 * Runtime-visible marker for message classes that carries a byte id and a split flag defaulting to
 * true.
 */
package com.brilerix.ticommon.tiutil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface TiClassAnnotation {
	byte id() default 0;
	boolean devide() default true; //否拆分这个message
}
