/*
 * A checked business exception that carries an error code with its message; the no-argument
 * constructor leaves both null.
 */
package com.talsaza.framework.exception;

/**
 * 业务异常，带错误码与错误信息
 *
 */
public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * 错误码
     */
    private String errorCode;

    public ServiceException()
    {
        super();
    }

    public ServiceException(String errorCode, String errorMsg)
    {
        super(errorMsg);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
