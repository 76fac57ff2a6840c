/*
 * Keeps the current request's session id and poll flag in thread locals, so each request thread
 * sees only its own values, and leaves attribute lookup to subclasses.
 */
package com.talsaza.framework.session;

/**
 * 框架会话：当前请求线程持有的会话ID与轮询标志，以及会话属性的读取
 *
 */
public abstract class FrameworkSession {
    /**
     * 当前线程请求的会话ID
     */
    private static final ThreadLocal<String> sessionId = new ThreadLocal<String>();
    /**
     * 当前线程请求是否为@Poll轮询请求
     */
    private static final ThreadLocal<Boolean> pollFlag = new ThreadLocal<Boolean>();

    public static void setSessionId(String id) {
        sessionId.set(id);
    }

    public static String getSessionId() {
        return sessionId.get();
    }

    /**
     * 请求结束时清除当前线程的会话ID与轮询标志
     */
    public static void removeSessionId() {
        // Both values must be cleared at the end of a request, or a reused pool thread would carry
        // them into the next request.
        sessionId.remove();
        pollFlag.remove();
    }

    public static void setPollFlag(boolean flag) {
        pollFlag.set(flag);
    }

    public static boolean isPollFlag() {
        // An unset flag reads as false.
        return Boolean.TRUE.equals(pollFlag.get());
    }

    /**
     * 读取会话属性
     *
     * @param key 属性名
     * @return 属性值
     */
    public abstract Object getAttribute(Object key);
}
