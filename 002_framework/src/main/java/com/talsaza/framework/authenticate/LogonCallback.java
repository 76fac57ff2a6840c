package com.talsaza.framework.authenticate;

import com.talsaza.framework.session.FrameworkSession;

import org.apache.shiro.subject.Subject;

/**
 * 用户登录成功后的回调组件
 *
 */
public interface LogonCallback {
    /**
     * 所有登录后的回调处理在该方法中调用
     *
     * @param frameworkSession 登录成功后创建的FrameworkSession对象
     * @param subject 登录成功后创建的Subject对象
     */
    public void callback(FrameworkSession frameworkSession, Subject subject);
}
