/*
 * Declares per-field rules that Validation reads by reflection at runtime. Only one rule group
 * applies per check: an expression on a non-null value, else a regex on a String value, else the
 * null, numeric-bound and length checks. message is required and becomes the failure text.
 */
package com.elsazo.framework.common.validate.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CheckField {
    /**
     * 校验错误会的错误信息
     */
    String message();

    /**
     * Spring表达式校验,渲染后为true
     */
    String expression() default "";

    /**
     * 正则表达式校验
     */
    String regex() default "";

    /**
     * 校验不能为null或空(集合、String)
     */
    boolean notEmpty() default false;
    
    /**
     * 校验不能为null
     */
    boolean notNull() default false;
    
    /**
     * 小于,必须为数字
     */
    String lt() default "";
    
    /**
     * 大于,必须为数字
     */
    String gt() default "";
    
    /**
     * 小于等于,必须为数字
     */
    String le() default "";
    
    /**
     * 大于等于,必须为数字
     */
    String ge() default "";
    
    /**
     * 判断字符长度
     * 长度范围,如:1~12,1,12,1-12  读作 一到十二
     * 长度单个,如:100 读作 最大为一百
     */
    String length() default "";
    
}
