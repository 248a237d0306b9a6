/*
 * Keeps the most recent elements up to a fixed count, with the newest at the head and the oldest
 * at the tail, and discards the oldest when a new one arrives on a full queue. Its mutating and
 * peeking methods are synchronized on the instance.
 */
package com.hihonor.wallpaper.base;

import com.hihonor.wallpaper.utils.LogUtil;

import java.util.concurrent.LinkedBlockingDeque;

public class FixedCapacityQueue<T> {
    private static final String TAG = "FixedCapacityQueue";

    private final int mCapacity;
    // 使用LinkedBlockingDeque存储数据
    private final LinkedBlockingDeque<T> mDeque;

    /**
     * Capacity must be positive, because LinkedBlockingDeque throws IllegalArgumentException for
     * zero or less.
     */
    public FixedCapacityQueue(int capacity) {
        this.mCapacity = capacity;
        mDeque = new LinkedBlockingDeque<>(capacity); // 初始化容量
    }

    /**
     * 添加元素
     * @param element 元素
     */
    public synchronized void add(T element) {
        // 定义一个同步代码块，确保在多线程环境下安全地添加元素
        if (element == null) {
            // 如果元素为空，则记录错误日志并直接返回
            LogUtil.e(TAG, "element is null");
            // Nulls are dropped here because the deque itself rejects null with an exception.
            return;
        }

        // 检查当前队列大小是否已经达到或超过容量
        if (mDeque.size() >= mCapacity) {
            // 如果达到或超过容量，则移除队列尾部的元素
            mDeque.pollLast();
        }

        // 将新元素从队列头部插入
        mDeque.offerFirst(element);
    }

    /**
     * 获取队列尾部的元素
     * @return 队列尾部的元素
     */
    public synchronized T getLast() {
        // With capacity 3, adding a, b, c and then d leaves d, c, b, so getFirst returns d and
        // getLast returns b.
        return mDeque.peekLast();
    }

    /**
     * 获取队列头部的元素
     * @return 队列头部的元素
     */
    public synchronized T getFirst() {
        return mDeque.peekFirst();
    }

    /**
     * 获取队列的大小
     * @return 队列的大小
     */
    public int size() {
        return mDeque.size();
    }

    /**
     * 检查队列是否已满
     * @return 如果队列已满，返回true；否则返回false
     */
    public boolean isFull() {
        return mDeque.size() == mCapacity;
    }

    /**
     * 获取队列的容量
     * @return 队列的容量
     */
    public int capacity() {
        return mCapacity;
    }

    /**
     * 检查队列是否为空
     * @return 如果队列为空，返回true；否则返回false
     */
    public boolean isEmpty() {
        return mDeque.isEmpty();
    }

    /**
     * 从队列尾部移除元素
     * @return 被移除的元素
     */
    public synchronized T pollLast() {
        return mDeque.pollLast();
    }

    /**
     * 从队列头部移除元素
     * @return 被移除的元素
     */
    public synchronized T pollFirst() {
        return mDeque.pollFirst();
    }

    /**
     * 清空队列
     */
    public synchronized void clear() {
        mDeque.clear();
    }
}
