/*
 * Selects how an added task collapses with duplicates: Normal or Post.
 */
package com.erad.pacs.modules.gwt.descriptors.taskd;

public enum TaskCollapseType {
    Normal, Post
}
