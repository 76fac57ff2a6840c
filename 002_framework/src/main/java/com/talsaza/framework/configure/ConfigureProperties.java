/*
 * Supplies configuration strings from the classpath file configure.properties or, when a
 * PropertiesAdapterInterface bean exists, from the Properties that bean returns. Loading happens
 * once, after injection; getProperty calls made before then see an empty set. The class also
 * registers the placeholder configurer that resolves ${} expressions.
 */
package com.talsaza.framework.configure;

import java.io.InputStreamReader;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

/**
 * Title:ConfigureProperties
 *
 * Description: ConfigureProperties组件用于配置各类属性，也可以自定义外接数据
 *
 *
 */
@Named
@PropertySource(value = { "classpath:configure.properties" }, ignoreResourceNotFound = true)
public class ConfigureProperties implements Configuration {
    /**
     *  log
     */
    private static Logger logger = LoggerFactory.getLogger(ConfigureProperties.class);

    /**
     * properties 属性
     */
    private Properties properties = new Properties();

    @Autowired(required = false)
    private PropertiesAdapterInterface propertiesAdapterInterface;  // 可自定义设计对接外接数据管道
    @PostConstruct
    public void initConfigureProperties() {
        if (propertiesAdapterInterface == null) {
            // The file is read with the platform default charset. A missing file makes the reader
            // constructor fail, which is caught and logged, leaving every lookup null or its
            // default.
            try (InputStreamReader reader = new InputStreamReader(ConfigureProperties.class.getClassLoader()
                    .getResourceAsStream("configure.properties"))) {
                properties.load(reader);
            }catch (Exception e){
                logger.info("读取配置文件{}失败！", "configure.properties");
            }
        }else {
            // The object the adapter returns replaces the local Properties as a whole.
            properties = propertiesAdapterInterface.getProperties();
        }
    }
    @Override
    public String getProperty(String key) {
        return properties.getProperty(key);
    }
    @Override
    public String getProperty(String key, String defaultValue) {
        // 属性已由字符流读入，不再转码
        return properties.getProperty(key, defaultValue);
    }
    /**
     * 解析项目中占位符${}，需要利用PropertySourcesPlaceholderConfigurer
     * @return
     */
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertyConfigInDev() {
        // Static, so Spring can create this post-processor before the configuration bean itself.
        return new PropertySourcesPlaceholderConfigurer();
    }
}
