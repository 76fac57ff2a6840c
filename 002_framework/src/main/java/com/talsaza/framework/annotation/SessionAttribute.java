/*
 * Runtime annotation for parameters, fields or methods whose required value, a plain string with
 * no default, names a session attribute.
 */
package com.talsaza.framework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
/**
 * 标注对应的会话属性名
 *
 */
public @interface SessionAttribute {
    String value();
}
