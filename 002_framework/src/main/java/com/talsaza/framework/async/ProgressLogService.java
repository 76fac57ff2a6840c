/*
 * Spring service owning a four-thread pool that runs the tasks handed to execute; init must finish
 * before execute is called.
 */
package com.talsaza.framework.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Service;

@Service
/**
 * 记录进度日志线程池服务类
 *
 */
public class ProgressLogService {
	/**
	 * 线程执行器
	 */
	private ExecutorService executorService;

	/**
	 * 初始化
	 */
	@PostConstruct
	private void init() {
		// The size is fixed: tasks beyond the four running ones wait in the pool's unbounded
		// queue.
		executorService = Executors.newFixedThreadPool(4);
	}

	/**
	 * 
	 * @Title: execute
	 * 
	 * @Description: 提供执行日志线程
	 * 
	 * @param runnable
	 *            ProgressLogTask任务
	 * 
	 */
	public void execute(Runnable runnable) {
		executorService.execute(runnable);
	}
}
