/*
 * Defines a ServiceException subtype that passes an empty first argument along with the given
 * message.
 */
package com.talsaza.framework.exception;

public class RequestCheckException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public RequestCheckException()
    {
        super();
    }
    
    public RequestCheckException(String message)
    {
        super("", message);
    }

}
