/*
 * Returns the hex MD5 digest of a string using Shiro's Md5Hash.
 */
package com.talsaza.framework.util;

import org.apache.shiro.crypto.hash.Md5Hash;

/**
 * MD5工具
 *
 */
public class MD5Util {
    private MD5Util() {
    }

    /**
     * 文本UTF-8字节的MD5，32位小写十六进制
     */
    public static String md5(String text) {
        return new Md5Hash(text).toHex();
    }
}
