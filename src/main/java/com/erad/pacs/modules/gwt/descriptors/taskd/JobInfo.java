/*
 * A list of Job entries that also carries a per-queue total Job and an overall count; both are
 * only set from outside, and nothing here derives them.
 */
package com.erad.pacs.modules.gwt.descriptors.taskd;

import java.util.ArrayList;

public class JobInfo extends ArrayList<Job> {

    private static final long serialVersionUID = 1L;

    private Job totalPerQueue;
    private int countAll;

    public Job getTotalPerQueue() {
        return totalPerQueue;
    }

    public void setTotalPerQueue(Job totalPerQueue) {
        this.totalPerQueue = totalPerQueue;
    }

    public int getCountAll() {
        return countAll;
    }

    public void setCountAll(int countAll) {
        this.countAll = countAll;
    }
}
