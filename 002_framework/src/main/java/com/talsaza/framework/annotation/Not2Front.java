/*
 * Field marker kept at run time; GsonConfigure leaves fields carrying it out when serializing, but
 * not when deserializing.
 */
package com.talsaza.framework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
/**
 * 是否需要返回到前台
 *
 */
public @interface Not2Front {
}
