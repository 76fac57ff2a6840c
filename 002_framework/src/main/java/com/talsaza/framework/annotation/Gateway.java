/*
 * Marker annotation with no members, placed on types and kept at run time so reflection can detect
 * it.
 */
package com.talsaza.framework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
/**
 * @Annation     ：  该注解专门用于网关实现类上，用于标注该类是网关的实现
 * 
 */
public @interface Gateway {

}
