/*
 * Memberless marker annotation for types, retained at run time; its presence alone is the
 * information it carries.
 */
package com.talsaza.framework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
/**
 * @Annation     ：  内部接口,不能被前端调用
 * 
 */
public @interface Internal {
}
