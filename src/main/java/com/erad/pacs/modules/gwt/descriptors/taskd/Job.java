/*
 * Keeps one count per TaskQueue for a job, plus a second count of critical tasks, both indexed by
 * the queue's ordinal; InfoCollector adds one per task. getTaskCount sums only the plain counts
 * over every queue.
 */
package com.erad.pacs.modules.gwt.descriptors.taskd;

import java.util.Arrays;

/** A job's task counts per queue, and of those the critical ones (failed at least once). */
public class Job {

    private String id;
    /**
     * Sized from TaskQueue.values(), so a new queue constant gets a slot without other changes.
     */
    private int[] taskCount = new int[TaskQueue.values().length];
    private int[] critTaskCount = new int[TaskQueue.values().length];

    public Job(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void addTaskToQueue(TaskQueue queue, int count) {
        taskCount[queue.ordinal()] += count;
    }

    public void addTaskToCritQueue(TaskQueue queue, int count) {
        critTaskCount[queue.ordinal()] += count;
    }

    public int getTaskCountInQueue(TaskQueue queue) {
        return taskCount[queue.ordinal()];
    }

    public int getCritTaskCountInQueue(TaskQueue queue) {
        return critTaskCount[queue.ordinal()];
    }

    public int getTaskCount() {
        return Arrays.stream(taskCount).sum();
    }
}
