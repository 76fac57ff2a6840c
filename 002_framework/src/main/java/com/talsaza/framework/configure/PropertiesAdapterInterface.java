/*
 * Supplies the Properties that configuration reads in place of the file when such a bean is
 * registered.
 */
package com.talsaza.framework.configure;

import java.util.Properties;

/**
 * 外接数据管道：应用可提供该接口的实现，代替configure.properties提供属性
 *
 */
public interface PropertiesAdapterInterface {
    public Properties getProperties();
}
