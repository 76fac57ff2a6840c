/*
 * Callback with one method each for cancellation, failure and completion.
 */
package com.talsaza.framework.remote;

/**
 * 异步Web服务调用return value接口
 * 
 */
public interface IHandler {
	public void cancelled();

	public void failed(Exception ex);

	public void completed(Object responseData);

}
