/*
 * Declares a field-only annotation kept at runtime, so reflection can read each field's class and
 * string settings.
 */
package com.drabetra.rpom.annotaions;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.FIELD)
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface RequestParam {
	
	Class<?> type() default String.class;
	
	String param() default "";
	
	/**
	 * Defaults to String, as type does.
	 */
	Class<?> ListType() default String.class;

}
