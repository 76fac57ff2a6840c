/*
 * Holds the injected system configuration and Gson, and init copies the internalKey property and
 * the Gson instance into the static fields of both HttpRestUtil and HttpAsyncRestUtil.
 */
package com.talsaza.framework.remote;

import com.talsaza.framework.configure.SystemConfigProperties;
import com.google.gson.Gson;

/**
* http访问配置类
*
*/
public class HttpRestConfig {

	/**
	 * 系统配置文件
	 */
	private SystemConfigProperties sysConfig;
	
	/**
	 * json转换工具类
	 */
	private Gson gson;
	
	/**
	 * Both setters must run first; until init runs, every async post is rejected because the
	 * static key is still null.
	 */
	public void init(){	
		HttpRestUtil.internalKey=sysConfig.getProperty("internalKey");
		HttpRestUtil.gson=gson;
		HttpAsyncRestUtil.internalKey=sysConfig.getProperty("internalKey");
		HttpAsyncRestUtil.gson=gson;
		
	}
	/**
	 * getter SystemConfigProperties
	 */
	public SystemConfigProperties getSysConfig() {
		return sysConfig;
	}

	/**
	 * 设置 SystemConfigProperties
	 */
	public void setSysConfig(SystemConfigProperties sysConfig) {
		this.sysConfig = sysConfig;
	}
	
	/**
	 * getter Gson
	 */
	public Gson getGson() {
		return gson;
	}
	
	/**
	 * 设置 Gson
	 */
	public void setGson(Gson gson) {
		this.gson = gson;
	}
	
}
