package com.talsaza.framework.authenticate;

import java.util.Map;

import org.apache.shiro.subject.Subject;

/**
 * 框架统一实现用户登录的接口
 *
 */
public interface LogonService {
    /**
     * 实现用户身份登录
     *
     * @param userName String 登录名
     * @param password String 登录密码
     * @param additionParams Map<String,Object> 登录Token中附加的其他属性
     * @return Subject 返回登录成功的Subject对象
     */
    public Subject login(String userName, String password, Map<String, Object> additionParams);
}
