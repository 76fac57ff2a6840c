/*
 * Contract for ending the login of the user named by userName.
 */
package com.talsaza.framework.authenticate;

public interface LogoutService {
    /**
     *
     * logout(注销操作)
     *
     */
    public void logout(final String userName);
}
