/*
 * The JSON body a service returns: an error code defaulting to "0", an error message and a data
 * payload, each settable. A fresh instance therefore reports success until setErrorCode is called.
 */
package com.talsaza.framework.bean;

/**
 * 服务返回的JSON结果，errorCode为"0"表示成功
 *
 */
public class ResponseResult {
    /**
     * 错误码
     */
    private String errorCode = "0";
    /**
     * 错误信息
     */
    private String errorMsg;
    /**
     * 返回数据
     */
    private Object data;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
