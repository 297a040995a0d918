/*
 * Runtime-visible field marker holding a byte id, a field type from the nested enum (default
 * Object), a key flag, and a size defaulting to -1.
 */
package com.brilerix.ticommon.tiutil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface TiFieldAnnotation {
	byte id() default 0;
	TiFieldType fieldtype() default TiFieldType.Object;
	static enum TiFieldType {
		StringArray,
		IntArray,
		LongArray,
		BytesArray,
		ObjectArray,
		Object,
	}
	boolean key() default false;
	int size() default -1;
}
