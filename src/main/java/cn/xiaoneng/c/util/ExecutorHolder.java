/*
 * Singleton that hands out one shared cached thread pool, created on the first getExecutor call
 * and reused afterwards.
 */
package cn.xiaoneng.c.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程创建和管理
 */
public class ExecutorHolder {
    private static class InstanceHolder {
        /**
         * The holder class is initialized on the first getInstance call, so the instance is
         * created then and only once.
         */
        private static ExecutorHolder INSTANCE = new ExecutorHolder();
    }
    
    private ExecutorHolder() {    }
    
    public static ExecutorHolder getInstance() {
        return InstanceHolder.INSTANCE;
    }
    
    ExecutorService executor = null;
    
    public ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        	
        return executor;
    }
}
