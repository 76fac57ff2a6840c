package com.talsaza.framework.configure;

/**
 * 配置组件接口，即系统配置属性SystemConfigProperties
 *
 */
public interface Configuration extends SystemConfigProperties {
}
