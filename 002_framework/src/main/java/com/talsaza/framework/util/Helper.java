/*
 * Static settings and reflective lookups on bean target classes, used to decide whether a request
 * needs a session or internal access.
 */
package com.talsaza.framework.util;

import com.talsaza.framework.annotation.Internal;

import java.lang.reflect.Method;

import org.springframework.aop.support.AopUtils;

/**
 * 会话拦截与内部访问使用的公共参数与方法
 *
 */
public class Helper {
    /**
     * 不需要会话的服务方法，格式为"类名.方法名"
     */
    public static String[] nosessions = null;
    /**
     * 内部访问使用的key
     */
    public static String internalKey = null;
    /**
     * 内部访问token的有效期(毫秒)
     */
    public static long timeInterval = 300000L;

    private Helper() {
    }

    /**
     * bean的方法是否不需要会话
     */
    public static boolean isNosession(Object bean, String methodName) {
        if (nosessions == null) {
            return false;
        }
        // The target class behind any Spring proxy is used, so "Demo.open" matches whether or not
        // the bean is proxied; configured entries are trimmed before comparison.
        String name = AopUtils.getTargetClass(bean).getSimpleName() + "." + methodName;
        for (String nosession : nosessions) {
            if (name.equals(nosession.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * bean的类是否带有@Internal注解
     */
    public static boolean hasInternalAnnotation(Object bean) {
        return AopUtils.getTargetClass(bean).isAnnotationPresent(Internal.class);
    }

    /**
     * bean中名为name的public方法，不存在时为null
     */
    public static Method getMethodInBean(Object bean, String name) {
        // getMethods includes inherited public methods; when a name is overloaded, the first one
        // returned wins.
        for (Method method : AopUtils.getTargetClass(bean).getMethods()) {
            if (method.getName().equals(name)) {
                return method;
            }
        }
        return null;
    }
}
