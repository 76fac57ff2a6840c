/*
 * Defines an unchecked exception that can be built with or without a message.
 */
package com.talsaza.framework.exception;

public class ProxyTargetException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ProxyTargetException()
    {
        super();
    }
    
    public ProxyTargetException(String message)
    {
        super(message);
    }
}
