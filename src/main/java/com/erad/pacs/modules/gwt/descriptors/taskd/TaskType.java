/*
 * JavaClass tasks run an IMScript; ShellScript tasks run through sh -c.
 */
package com.erad.pacs.modules.gwt.descriptors.taskd;

public enum TaskType {
    JavaClass, ShellScript
}
