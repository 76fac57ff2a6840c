/*
 * Runtime-retained annotation for types that holds one required Class value, entityClass, which
 * reflection can read.
 */
package com.talsaza.framework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
/**
 * 定义网关中绑定入参实体Class
 *
 */
public @interface EntityClass {
    /**
     * 入参实体Class
     */
    Class<?> entityClass();

}
