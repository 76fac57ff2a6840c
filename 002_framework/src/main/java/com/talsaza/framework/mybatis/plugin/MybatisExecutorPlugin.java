/*
 * Intercepts MyBatis executor queries. Only for a Map parameter carrying the DOWNLOADSTREAM
 * marker, it runs the statement itself instead of the normal executor path, so the JDBC statement
 * and connection stay open. It builds a fresh SimpleExecutor on the intercepted executor's
 * transaction, prepares the statement by reflection and runs the query; the result-set plugin then
 * yields a list holding the raw ResultSet. The statement and connection are appended to that list,
 * giving a three-element list that the caller must close.
 */
package com.talsaza.framework.mybatis.plugin;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.SimpleExecutor;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.logging.Log;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.transaction.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mybatis executor plugin
 * 对带有DOWNLOADSTREAM标记的Map参数的查询，通过jdbc的Statement直接执行，
 * 返回的列表中依次包含结果、statement与connection，由调用方负责关闭。
 *
 */
@Intercepts({ @Signature(type = Executor.class, method = "query", args = {
        MappedStatement.class, Object.class, RowBounds.class,
        ResultHandler.class }) })

public class MybatisExecutorPlugin implements Interceptor {
    private Logger log = LoggerFactory.getLogger(getClass());

    public Object intercept(Invocation invocation) throws Throwable {

        log.debug("go to mybatis executor plugin");
        
        //只处理带有DOWNLOADSTREAM标记的Map参数，其余查询按原方式执行

        Object parameter = invocation.getArgs()[1];
        
        // Any other parameter type, including null, goes through the normal query unchanged.
        if (!(parameter instanceof Map)){
            return invocation.proceed();
        }else {
            Map<?,?> mapParam = (Map<?, ?>)parameter;
            
            if (!"DOWNLOADSTREAM".equals(mapParam.get("DOWNLOADSTREAM"))){
                return invocation.proceed();
            }
        }

        MappedStatement ms = (MappedStatement) invocation.getArgs()[0];

        RowBounds rowBounds = (RowBounds) invocation.getArgs()[2];

        ResultHandler<?> resultHandler = (ResultHandler<?>) (invocation
                .getArgs()[3]);

        BoundSql boundSql = ms.getBoundSql(parameter);

        Executor target = (Executor) invocation.getTarget();

        // The target's concrete class must itself declare getTransaction, because
        // getDeclaredMethod ignores inherited methods; otherwise NoSuchMethodException is thrown.
        Method getTransactionMethod = target.getClass().getDeclaredMethod(
                "getTransaction");

        Transaction transaction = (Transaction) getTransactionMethod
                .invoke(target);

        Configuration configuration = ms.getConfiguration();

        // Sharing the transaction keeps the statement on the same connection as the surrounding
        // work. The new executor is not closed here, which leaves the statement open for the
        // caller.
        Executor simpleExecutor = new SimpleExecutor(configuration, transaction);

        List<Object> result;
        StatementHandler handler = configuration.newStatementHandler(
                simpleExecutor, ms, parameter, rowBounds, resultHandler,
                boundSql);

        Method method = simpleExecutor.getClass().getDeclaredMethod(
                "prepareStatement", StatementHandler.class, Log.class);

        // prepareStatement is private to SimpleExecutor, so access has to be opened before it can
        // be invoked to create and parameterise the statement.
        method.setAccessible(true);

        Statement stmt = (Statement) method.invoke(simpleExecutor, handler,
                ms.getStatementLog());

        try {
            // With the result-set plugin active, this returns a mutable list holding only the
            // ResultSet, which is why the adds below work.
            result = handler.query(stmt, resultHandler);
        } catch (Exception e) {
            // 语句尚未交给调用方，由此关闭
            stmt.close();
            // The statement has not reached the caller yet, so it is closed here before the error
            // propagates.
            throw e;
        }

        result.add(stmt);
        
        // getConnection is declared on the executor's superclass, so it is looked up there; it
        // yields the connection that the statement was prepared on.
        Method getConnectionMethod = simpleExecutor.getClass().getSuperclass().getDeclaredMethod("getConnection", Log.class);
        getConnectionMethod.setAccessible(true);
        Connection connection = (Connection) getConnectionMethod.invoke(simpleExecutor, ms.getStatementLog());
        result.add(connection);
        
        // The order is ResultSet, then Statement, then Connection, which BaseMybatisStreamDao
        // relies on when it unpacks the list.
        return result;
    }

    public Object plugin(Object target) {
        // Plugin.wrap proxies only the types listed in @Intercepts, here Executor; other objects
        // are returned as they are.
        return Plugin.wrap(target, this);
    }

    public void setProperties(Properties properties) {

    }

}
