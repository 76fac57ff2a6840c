/*
 * Runtime-retained type annotation carrying a required array of method names in forbiddenMethods;
 * an empty array is accepted.
 */
package com.talsaza.framework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
/**
 * 定义禁止服务调用接口
 *
 */
public @interface Forbid {
    /**
     * 禁止调用的服务方法名
     */
    String[] forbiddenMethods();
}
