/*
 * A Shiro username/password token that also carries a map of extra login attributes for the realm
 * to read.
 */
package com.talsaza.framework.authenticate;

import java.util.Map;

import org.apache.shiro.authc.UsernamePasswordToken;

/**
 * 带附加属性的用户名密码Token，附加属性供Realm使用
 *
 */
public class FrameworkUsernamePasswordToken extends UsernamePasswordToken {
    private static final long serialVersionUID = 1L;

    /**
     * 登录Token中附加的其他属性
     */
    private Map<String, Object> additionParams;

    public FrameworkUsernamePasswordToken(String userName, String password, String host, Map<String, Object> additionParams) {
        super(userName, password, host);
        // The map reference is kept as passed, so later changes by the caller are visible through
        // the getter.
        this.additionParams = additionParams;
    }

    public Map<String, Object> getAdditionParams() {
        return additionParams;
    }
}
