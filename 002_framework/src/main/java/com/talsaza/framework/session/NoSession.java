/*
 * Declares one method that returns a string array for a given controller name.
 */
package com.talsaza.framework.session;

/**
 * 不需要控制session的接口。
 */
public interface NoSession {

	public String[] getNoSessions(String controller);

}
