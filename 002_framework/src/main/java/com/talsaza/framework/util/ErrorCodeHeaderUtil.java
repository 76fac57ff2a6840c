/*
 * Holds a system name in a static field shared by the whole process, set through setSystemName.
 */
package com.talsaza.framework.util;

/**
 * 错误码头信息工具，保存本系统名称
 *
 */
public class ErrorCodeHeaderUtil {
    /**
     * 系统名称
     */
    private static String systemName = null;

    private ErrorCodeHeaderUtil() {
    }

    public static void setSystemName(String name) {
        systemName = name;
    }
}
