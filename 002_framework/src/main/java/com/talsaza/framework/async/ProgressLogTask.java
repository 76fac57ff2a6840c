/*
 * Runnable that saves one row through BaseMybatisDao.save, using a statement id and a parameter
 * map, when a pool such as ProgressLogService runs it. The timestamp goes into the map when the
 * task is built, so it records the time of creation rather than the time of execution.
 */
package com.talsaza.framework.async;

import com.talsaza.framework.mybatis.BaseMybatisDao;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ProgressLogTask 进度日志
 *
 */
public class ProgressLogTask implements Runnable {
	/**
	 * logger
	 */
	private static final Logger logger = LoggerFactory
			.getLogger(ProgressLogTask.class);

	/**
	 * SQL
	 */
	private String statement;
	/**
	 * 参数
	 */
	private Map<String, String> params;
	/**
	 * BaseMybatisDao
	 */
	private BaseMybatisDao baseMybatisDao;

	/**
	 * 默认构造方法
	 */
	public ProgressLogTask() {
		if (params != null) {
			params.put("timestamp", new SimpleDateFormat("yyyyMMddHHmmssSSS")
					.format(new Date()));
		}
	}

	/**
	 * 
	 * @param baseMybatisDao
	 *            BaseMybatisDao
	 * 
	 * @param statement
	 *            SQL
	 * 
	 * @param params
	 *            参数
	 */
	public ProgressLogTask(BaseMybatisDao baseMybatisDao, String statement,
			Map<String, String> params) {
		this.baseMybatisDao = baseMybatisDao;
		this.statement = statement;
		this.params = params;
		// Writes into the caller's map, so params must be non-null and mutable; the value has
		// seventeen digits, from year through milliseconds.
		this.params.put("timestamp",
				new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
	}

	/**
	 * 
	 * 保存进度日志
	 * 
	 */
	@Override
	public void run() {
		// Any failure is logged by its message only and swallowed, so the caller never sees it.
		try {
			baseMybatisDao.save(statement, params);
		} catch (Exception e) {
			// 流水日志记录不影响其他操作
			logger.error("记录进度数据库抛错 , message: {}", e.getMessage());
		}
	}
}
