/*
 * Keeps one lazily built thread pool shared by the whole process, behind static synchronized
 * methods. submit() sends each task through getExecutorService(), which builds a pool when none
 * exists or the old one has been shut down. shutdown() stops the current pool with a bounded wait
 * but leaves the field pointing at it, so a later submit() gets a fresh pool.
 */
package com.hihonor.wallpaper.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池的工具类
 */
public class ThreadPoolUtil {
    // 日志标签
    private static final String TAG = "ThreadPoolUtil";

    /**
     * 默认的线程池大小
     */
    private static final int DEFAULT_THREAD_POOL_SIZE = 2;

    /**
     * 最大线程池大小
     */
    private static final int MAX_THREAD_POOL_SIZE = 10;

    /**
     * 关闭线程超时时长（单位：秒）
     */
    private static final int SHUTDOWN_TIMEOUT_SECONDS = 10;

    /**
     * 默认的任务队列容量
     */
    private static final int DEFAULT_QUEUE_CAPACITY = 50;

    /**
     * 线程池对象
     */
    private static volatile ExecutorService executorService;

    private ThreadPoolUtil() {
    }

    /**
     * 获取线程池对象
     *
     * @return 线程池
     */
    public static synchronized ExecutorService getExecutorService() {
        LogUtil.i(TAG, "getExecutorService.");
        // A pool stopped by shutdown() stays in the field, so this check is what replaces it on
        // the next call.
        if (executorService == null || executorService.isShutdown() || executorService.isTerminated()) {

            // Threads beyond the core count start only once the 50-slot queue is full, and with a
            // 0 ms keep-alive they end as soon as they go idle; when all 10 threads are busy and
            // the queue is full, CallerRunsPolicy runs the task on the submitting thread.
            int corePoolSize = getCorePoolSize();

            // 创建线程池，其中的参数设置了核心线程池大小、最大线程数量、线程空闲存活时间（单位毫秒）、线程池存活时间单位以及任务队列容量。
            executorService = new ThreadPoolExecutor(corePoolSize, MAX_THREAD_POOL_SIZE, 0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(DEFAULT_QUEUE_CAPACITY),
                    new ThreadPoolExecutor.CallerRunsPolicy());
            LogUtil.i(TAG, "create executorService.");
        }
        return executorService;
    }

    /**
     * 关闭线程池
     */
    public static synchronized void shutdown() {
        LogUtil.i(TAG, "shutdown.");
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();

            try {
                // 等待任务完成或超时
                if (!executorService.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    // 仍然有任务没有执行完，可以选择进一步处理未完成的任务
                    int unprocessedTasks = executorService.shutdownNow().size();
                    // shutdownNow() interrupts running tasks and returns only the queued ones that
                    // never started, so this count leaves out tasks cut off mid-run.
                    LogUtil.w(TAG, "Number of unprocessed tasks: " + unprocessedTasks);
                } else {
                    LogUtil.i(TAG, "Thread pool shutdown success.");
                }
            } catch (InterruptedException e) {
                LogUtil.w(TAG, "InterruptedException when shutdown.");
            }
        }
    }

    /**
     * 提交任务到线程池
     *
     * @param task 任务Runnable
     */
    public static void submit(Runnable task) {
        LogUtil.i(TAG, "submit.");
        if (task == null) {
            LogUtil.w(TAG, "task is null.");
            return;
        }

        try {
            // The returned Future is dropped, so an exception thrown by the task is held in it and
            // never shows up here.
            getExecutorService().submit(task);
        } catch (RejectedExecutionException e) {
            // 线程池已关闭或任务被拒绝
            LogUtil.w(TAG, "Task submission failed: Thread pool closed or task rejected.");
        }
    }

    private static int getCorePoolSize() {
        // For example, 4 processors give 6 core threads, while 8 or more give 10, equal to the
        // maximum, so no extra threads are ever added.
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        // 在CPU数量的基础上额外增加2个核心线程
        return Math.min(availableProcessors + 2, MAX_THREAD_POOL_SIZE);
    }
}
