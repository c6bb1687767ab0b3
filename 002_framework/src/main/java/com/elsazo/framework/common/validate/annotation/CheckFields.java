/*
 * Lets one field carry several CheckField rules, which Validation runs in array order.
 */
package com.elsazo.framework.common.validate.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CheckFields {
	
	CheckField[] checkFields();
	
}
