/*
 * Memberless marker annotation for methods, retained at run time so reflection can find the
 * annotated methods.
 */
package com.talsaza.framework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
/**
 * @Annation     ：  该注解专门用于轮询接口上，用于标注该接口是轮询接口
 * 
 */
public @interface Poll {

}
