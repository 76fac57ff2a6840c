/*
 * Gives each successful logon a fresh random CSRF token, stored in the Shiro session.
 */
package com.talsaza.example;

import com.talsaza.framework.authenticate.LogonCallback;
import com.talsaza.framework.session.FrameworkSession;

import java.util.UUID;

import javax.inject.Named;

import org.apache.shiro.subject.Subject;

/**
 * 登录回调：在会话中保存新的CSRF token(属性csrf)，SessionInterceptor用其比对X-XSRF-TOKEN请求头
 *
 */
@Named("csrfCallback")
public class CsrfCallback implements LogonCallback {
    @Override
    public void callback(FrameworkSession frameworkSession, Subject subject) {
        // A new UUID replaces any earlier value, and GatewayController.logon returns it as the
        // response data.
        subject.getSession().setAttribute("csrf", UUID.randomUUID().toString());
    }
}
