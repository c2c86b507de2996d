/*
 * Orders queued image loads for a priority queue. Lower priority values come out first, so
 * TASK_NORMAL (1) precedes TASK_PRELOAD (2), and equal priorities keep insertion order through a
 * process-wide rising sequence number.
 */
package com.obvelor.mangaz.control.activity.core.loader;

import com.obvelor.mangaz.model.object.Image;

import java.util.concurrent.atomic.AtomicInteger;

public class PriorityImageTask implements Comparable<PriorityImageTask> {
    private static AtomicInteger sequence = new AtomicInteger();
    public static final int TASK_NORMAL = 1;
    public static final int TASK_PRELOAD = 2;
    public Image image;
    public int priority;
    private final int order;

    public PriorityImageTask(Image image, int priority) {
        this.image = image;
        this.priority = priority;
        this.order = sequence.incrementAndGet();
    }

    public int comparePriority(PriorityImageTask another) {
        int diff = priority - another.priority;
        // Example: a normal task with order 7 against a preload with order 3 gives 1 - 2 = -1, so
        // the normal one goes first; two normal tasks 3 and 7 give -4, so the earlier one goes
        // first.
        return diff == 0 ? order - another.order : diff;
    }

    @Override
    public int compareTo(PriorityImageTask another) {
        return comparePriority(another);
    }
}
