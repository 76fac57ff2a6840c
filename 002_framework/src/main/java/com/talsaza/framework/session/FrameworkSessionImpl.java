/*
 * Looks up session attributes on a Shiro session, either one passed in or the one found through
 * the thread's session id.
 */
package com.talsaza.framework.session;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.DefaultSessionKey;

/**
 * 基于Shiro Session的FrameworkSession，登录用户名即会话属性systemUserId
 *
 */
public class FrameworkSessionImpl extends FrameworkSession {
    /**
     * Shiro会话
     */
    private Session shiroSession;

    private FrameworkSessionImpl(Session shiroSession) {
        this.shiroSession = shiroSession;
    }

    public static FrameworkSession createSession(Session shiroSession, String userName) {
        return new FrameworkSessionImpl(shiroSession);
    }

    /**
     * 当前线程持有的会话ID对应的会话
     */
    public static FrameworkSession getSession() {
        // Asks the global security manager for the session whose id setSessionId stored on this
        // thread, so that id must be set first.
        return new FrameworkSessionImpl(SecurityUtils.getSecurityManager().getSession(new DefaultSessionKey(getSessionId())));
    }

    @Override
    public Object getAttribute(Object key) {
        return shiroSession.getAttribute(key);
    }
}
