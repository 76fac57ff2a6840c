/*
 * Wraps one fixed-size thread pool and hands runnables and callables to it. The pool is built
 * after injection from SystemConfigProperties, so init must run before execute or submit; until
 * then the executor field is null.
 */
package com.talsaza.framework.async;

import com.talsaza.framework.configure.SystemConfigProperties;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

/**
 * AsyncService
 *
 */
public class AsyncService {
    /**
     * 线程执行器
     */
    protected ExecutorService executorService;
    /**
     * 获取属性配置 
     */
    @Inject
    private SystemConfigProperties config;

    /**
     * 初始化Executors
     */
    @PostConstruct
    private void init() {
    	// With BUSINESS_POOLSIZE unset this gives six threads; a non-numeric value makes parseInt
    	// throw, and initialisation fails.
    	int size = Integer.parseInt(config.getProperty("BUSINESS_POOLSIZE", "6"));
        executorService = Executors.newFixedThreadPool(size);
    }

    public void execute(Runnable runnable) {
        executorService.execute(runnable);
    }

    public Future<?> submit(Callable<?> callable) {
        return executorService.submit(callable);
    }
}
