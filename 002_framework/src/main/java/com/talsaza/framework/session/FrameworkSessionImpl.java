package com.talsaza.framework.session;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.DefaultSessionKey;

/**
 * 基于Shiro Session的FrameworkSession
 *
 */
public class FrameworkSessionImpl extends FrameworkSession {
    /**
     * Shiro会话
     */
    private Session shiroSession;
    /**
     * 登录用户名
     */
    private String userName;

    private FrameworkSessionImpl(Session shiroSession, String userName) {
        this.shiroSession = shiroSession;
        this.userName = userName;
    }

    public static FrameworkSession createSession(Session shiroSession, String userName) {
        return new FrameworkSessionImpl(shiroSession, userName);
    }

    /**
     * 当前线程持有的会话ID对应的会话
     */
    public static FrameworkSession getSession() {
        Session session = SecurityUtils.getSecurityManager().getSession(new DefaultSessionKey(getSessionId()));
        return new FrameworkSessionImpl(session, (String) session.getAttribute("systemUserId"));
    }

    @Override
    public Object getAttribute(Object key) {
        return shiroSession.getAttribute(key);
    }
}
