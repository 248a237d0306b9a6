package com.hihonor.wallpaper.base;

import com.hihonor.wallpaper.utils.LogUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.function.Consumer;

/**
 * queue that can loop its elements in turn
 *
 * @param <T> T
 */
public class LoopQueue<T> {
    private static final String TAG = "FixedCapacityQueue";
    private Queue<T> mQueue;

    private boolean mEnabled = false; // Looping is disabled by default

    /**
     * Copies the given list, so later changes to that list do not reach the queue. A null list
     * throws.
     */
    public LoopQueue(List<T> state) {
        mQueue = new LinkedList<>(state);
    }

    public synchronized void reset(List<T> state) {
        mQueue = new LinkedList<>(state);
    }

    /**
     * 返回当前的首个元素
     *
     * @return 关闭时，返回当前元素，
     * 开启时，返回当前元素，并把元素放置在最后
     */
    public synchronized T getFirst() {
        if (mQueue.isEmpty()) {
            LogUtil.w(TAG, "mQueue is empty");
            return null;
        }
        // When disabled, the head stays in place. When enabled, it rotates: [A, B, C] returns A
        // and leaves [B, C, A].
        if (!mEnabled) {
            return mQueue.peek();
        }
        //插入尾端
        T t = mQueue.poll();
        mQueue.add(t);
        return t;
    }

    /**
     * 调整顺序，将首个元素放到最后面
     */
    public synchronized void changeOrder() {
        // Rotates the queue whether or not looping is enabled.
        if (mQueue.isEmpty()) {
            LogUtil.w(TAG, "changeOrder mQueue is empty");
            return;
        }
        //插入尾端
        T t = mQueue.poll();
        mQueue.add(t);
    }


    /**
     * Passes the first element to the action and returns it; when enabled, the element is
     * also moved to the end of the queue.
     *
     * @param action action
     * @return elements
     */
    public synchronized T getFirstAndChange(Consumer<T> action) {
        if (mQueue.isEmpty()) {
            LogUtil.w(TAG, "mQueue is empty");
            return null;
        }
        // Disabled: action sees the head while it stays queued. Enabled: the element is polled
        // before action runs and re-added only after action returns.
        if (!mEnabled) {
            T t = mQueue.peek();
            action.accept(t);
            return t;
        }

        //插入尾端
        T t = mQueue.poll();
        action.accept(t);
        mQueue.add(t);
        return t;
    }

    public synchronized T peek() {
        return mQueue.peek();
    }

    public synchronized int size() {
        return mQueue.size();
    }

    /**
     * Queue single callback execution
     *
     * @param action action
     */
    public synchronized void executeTask(Consumer<Queue<T>> action) {
        // Passes the live queue while holding the lock, so changes made by action persist.
        action.accept(mQueue);
    }

    public synchronized void setEnabled(boolean enabled) {
        this.mEnabled = enabled;
    }

    public synchronized boolean isEmpty() {
        return mQueue.isEmpty();
    }
}
