/*
 * Holds the time mode passed to addTask, fixed at construction; normal is its only mode.
 */
package com.erad.pacs.modules.gwt.descriptors.taskd;

public class TimeType {

    public enum TimeMode {
        normal
    }

    private TimeMode timeMode;

    public TimeType(TimeMode timeMode) {
        this.timeMode = timeMode;
    }

    public TimeMode getTimeMode() {
        return timeMode;
    }
}
