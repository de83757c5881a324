package com.erad.pacs.modules.gwt.descriptors.taskd;

/** The state of a task. */
public enum TaskQueue {
    Waiting, Running, Suspended
}
