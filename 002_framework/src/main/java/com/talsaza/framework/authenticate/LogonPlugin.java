package com.talsaza.framework.authenticate;

import com.talsaza.framework.exception.ServiceException;

import java.util.Map;

/**
 * Interface : LogonPlugin<br>
 * Description : 登入接口.<br>
 *
 */
public interface LogonPlugin {
    /**
     * Method : intercept<br>
     * Description : 登入接口，需要在用户名密码判断前调用.<br>
     *
     * @param request 请求体.<br>
     * @return Object <br>
     * @throws ServiceException
     */
    public Object intercept(Map<String, String[]> request) throws ServiceException;
}
