/*
 * Bounds offer only: once the size reaches the limit, it polls the head first, so a limit of 3
 * keeps the last three offered elements.
 */
package com.brarano.task;

import java.util.LinkedList;

/**
 * 只保留最近limit个元素的队列
 */
class LimitQueue<E> extends LinkedList<E> {

    private int mLimit;

    LimitQueue(int limit) {
        mLimit = limit;
    }

    @Override
    public boolean offer(E e) {
        if (size() >= mLimit) {
            // 队列已满时移除最早的元素
            poll();
        }
        return super.offer(e);
    }
}
