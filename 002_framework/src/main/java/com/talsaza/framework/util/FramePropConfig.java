/*
 * At startup, copies settings from the system configuration into static fields of Helper and
 * ErrorCodeHeaderUtil and reads the SSO flag. It then opens and closes one connection from every
 * DataSource bean in the context. This logs whether each pool is reachable.
 */
package com.talsaza.framework.util;

import com.talsaza.framework.configure.SystemConfigProperties;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * 读取相关的参数配置，主要是为了统一对外
 */
@Component
public class FramePropConfig{
    private static Logger logger=LoggerFactory.getLogger(FramePropConfig.class);
    @Inject
    private ApplicationContext context;
    @Inject
    private SystemConfigProperties sysConfig = null;
    private boolean isSSO;

    @PostConstruct
    public void init() throws SQLException{
        Helper.internalKey = sysConfig.getProperty("internalKey");
        // Defaults to 300000 when unset. A non-numeric value throws NumberFormatException and
        // fails bean initialization.
        Helper.timeInterval =
                Long.parseLong(sysConfig.getProperty("timeInterval", "300000"));
        ErrorCodeHeaderUtil.setSystemName(sysConfig.getProperty("system.name"));
        logger.info("内部访问的token有效期为:{}", Helper.timeInterval);

        // Boolean.valueOf yields true only for "true", ignoring case; any other value, including
        // typos, means false.
        isSSO = Boolean.valueOf(sysConfig.getProperty("sso.ison", "false"));

        // check and initialize the db connection
        initDBConnection();
    }

    /**
     * Failures are logged, not thrown, so the application still starts when a database is
     * unreachable.
     */
    private void initDBConnection(){
        Map<String,DataSource> dataSources =
                context.getBeansOfType(DataSource.class);
        for(Map.Entry<String,DataSource> entry : dataSources.entrySet()){
            DataSource dataSource = entry.getValue();
            Connection connection = null;
            try{
                connection = dataSource.getConnection();
                logger.info("初始化数据库{}的连接池成功", entry.getKey());
            }catch(SQLException e){
                logger.error("初始化数据库{}的连接池失败", entry.getKey(), e);
            }finally{
                // The test connection is closed in finally so it is not held after the check.
                if(connection != null){
                    try{
                        connection.close();
                    }catch(SQLException e1){
                        logger.warn("连接池关闭出错", e1);
                    }
                }
            }
        }
    }

    public boolean isSSO(){
        return isSSO;
    }
}
