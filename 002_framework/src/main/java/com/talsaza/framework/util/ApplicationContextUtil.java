/*
 * Makes the Spring context reachable from static code. The container injects it into this bean,
 * and the post-construct hook copies it into the static field.
 */
package com.talsaza.framework.util;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.context.ApplicationContext;

/**
 * 外部获取Application Context 工具
 */
@Named
public class ApplicationContextUtil{
    @Inject
    private ApplicationContext ctx;
    public static ApplicationContext applicationContext = null;

    @PostConstruct
    private void init(){
        applicationContext = ctx;
    }

    /**
     * Returns null until the container has created this bean and run init.
     */
    public static ApplicationContext getContext(){
        return applicationContext;
    }
}
