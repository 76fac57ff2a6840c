/*
 * Intercepts MyBatis result-set handling. For a Map parameter carrying the DOWNLOADSTREAM marker,
 * it returns the first raw JDBC ResultSet in a one-element list instead of mapped rows. It reads
 * the handler's private parameterHandler field and calls its private getFirstResultSet method by
 * reflection. Unmarked queries, and any failure inside the try block, fall back to normal
 * handling. It works with the executor plugin, which appends the statement and connection to the
 * returned list.
 */
package com.talsaza.framework.mybatis.plugin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.executor.parameter.ParameterHandler;
import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.executor.resultset.ResultSetWrapper;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mybatis extended plugin ** Modified ResultSet **
 * 
 * 
 * 
 *
 */
@Intercepts({@Signature(type= ResultSetHandler.class,method="handleResultSets",args=Statement.class)})
public class MybatisResultSetPlugin implements Interceptor{
    private Logger log = LoggerFactory.getLogger(getClass());
    /**
     * intercept method
     */

    public Object intercept(Invocation invocation) throws Throwable {
        log.debug("go to mybatis resultset plugin");
        
        //只处理带有DOWNLOADSTREAM标记的Map参数，直接返回原始的ResultSet
        
        ResultSetHandler rh = (ResultSetHandler) invocation.getTarget();
        
        // This lookup sits outside the try block, so a handler class that does not declare
        // parameterHandler makes the query fail instead of falling back.
        Field field = rh.getClass().getDeclaredField("parameterHandler");
        field.setAccessible(true);
        ParameterHandler parameterHandler = (ParameterHandler) field.get(rh);
        
        ResultSetWrapper rsw = null;
        
        try{
            Object parms = parameterHandler.getParameterObject();
            
            if (parms instanceof Map) {
                Map<?,?> mapParam = (Map<?, ?>) parms;
                if("DOWNLOADSTREAM".equals(mapParam.get("DOWNLOADSTREAM"))){
                    // An ArrayList is used so that the executor plugin can append the statement
                    // and connection to it.
                    List<Object> rsList = new ArrayList<>();
                    Method method = rh.getClass().getDeclaredMethod("getFirstResultSet", Statement.class);
                    method.setAccessible(true);
                    rsw  = (ResultSetWrapper)method.invoke(rh, invocation.getArgs()[0]);
                    // The ResultSet is left open and unread; closing it falls to the caller of the
                    // stream DAO.
                    rsList.add(rsw.getResultSet());
                    return rsList;
                }
            }
            
            
        }catch(Exception e){
            log.warn(e.getMessage(),e);
            
            // If the result set was already fetched when the failure happened, it is closed before
            // normal handling runs.
            try {
                if (rsw != null) {
                    closeResultSet(rsw.getResultSet());
                }
            } catch (Exception e2) {
                log.warn(e2.getMessage(),e);
            }
            
        }
        
        // Reached for unmarked queries and after a failure, so normal mapping runs on the same
        // statement.
        return invocation.proceed();
    }

    public Object plugin(Object target) {

        return Plugin.wrap(target, this);
    }

    public void setProperties(Properties properties) {
    }
    
    // Closes a result set quietly, skipping null and ignoring any SQLException from close.
    private void closeResultSet(ResultSet rs) {
        try {
          if (rs != null) {
              log.debug("CLOSESESESESE");
            rs.close();
          }
        } catch (SQLException e) {
          // ignore
        }
      }

}
