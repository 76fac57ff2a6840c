package com.talsaza.framework.authenticate;

import com.talsaza.framework.exception.ServiceException;

import java.util.Map;

/**
 * Interface : LogoutPlugin<br>
 * Description : 登出接口.<br>
 *
 */
public interface LogoutPlugin {
    /**
     * Method : intercept<br>
     * Description : 前置登出接口，需要在用户身份失效前进行调用.<br>
     *
     * @param request 请求体.<br>
     * @return Object
     * @throws ServiceException
     */
    public Object intercept(Map<String, String[]> request) throws ServiceException;
}
