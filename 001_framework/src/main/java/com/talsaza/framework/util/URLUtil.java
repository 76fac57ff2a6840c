/*
 * Derives the cookie domain shared for single sign-on by dropping the first label of the request
 * host.
 */
package com.talsaza.framework.util;

import javax.servlet.http.HttpServletRequest;

/**
 * 请求URL工具
 *
 */
public class URLUtil {
    private URLUtil() {
    }

    /**
     * 单点登录cookie共享的域名：请求的主机名去掉第一级；
     * localhost、IP地址及不足三级的主机名没有可用的cookie域名，返回null
     */
    public static String getDomainName(HttpServletRequest request) {
        String host = request.getServerName();
        // An IPv4 literal (only digits and dots) or a host containing a colon has no usable parent
        // domain.
        if (host == null || host.matches("[0-9.]+") || host.contains(":")) {
            return null;
        }
        String[] labels = host.split("\\.");
        if (labels.length < 3) {
            return null;
        }
        // For example, a.b.demo.example gives b.demo.example.
        return host.substring(host.indexOf('.') + 1);
    }
}
