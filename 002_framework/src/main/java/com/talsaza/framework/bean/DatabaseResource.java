/*
 * Holds the connection, statement and result set of one streamed query so the caller can read rows
 * and then release all three through close.
 */
package com.talsaza.framework.bean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 代表一次数据库查询所占用的连接、语句与结果集，使用完成后需调用close()释放
 *
 */
public class DatabaseResource {
    private static final Logger logger = LoggerFactory.getLogger(DatabaseResource.class);

    private Connection connection;
    private ResultSet resultSet;
    private Statement statement;

    public DatabaseResource(Connection connection, ResultSet resultSet, Statement statement) {
        this.connection = connection;
        this.resultSet = resultSet;
        this.statement = statement;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    /**
     * 依次关闭结果集、语句与连接；连接属于正在进行的Spring事务时，由事务结束时释放
     */
    public void close() {
        boolean inTransaction = TransactionSynchronizationManager.isActualTransactionActive();
        // Closes the result set, then the statement, then the connection; a null entry is skipped,
        // including the connection while a transaction is active.
        for (AutoCloseable resource : new AutoCloseable[] { resultSet, statement, inTransaction ? null : connection }) {
            try {
                if (resource != null) {
                    resource.close();
                }
            } catch (Exception e) {
                // A failure is only logged, so the remaining resources are still closed.
                logger.warn("关闭数据库资源出错", e);
            }
        }
    }
}
