package com.talsaza.framework.configure;

/**
 * 系统配置属性，框架各组件通过该接口读取配置
 *
 */
public interface SystemConfigProperties {
    /**
     * 读取属性
     *
     * @param key 属性名
     * @return 属性值，未配置时为null
     */
    public String getProperty(String key);

    /**
     * 读取属性
     *
     * @param key 属性名
     * @param defaultValue 未配置时的默认值
     * @return 属性值
     */
    public String getProperty(String key, String defaultValue);
}
