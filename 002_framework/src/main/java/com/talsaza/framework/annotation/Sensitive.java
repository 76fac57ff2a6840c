/*
 * Memberless runtime marker that may sit on parameters, fields or methods; only its presence is
 * recorded.
 */
package com.talsaza.framework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
/**
 * 敏感信息
 *
 */
public @interface Sensitive {
}
