/*
 * Holds the object strings found for a study; the list is kept as passed, not copied.
 */
package com.erad.pacs.modules.gwt.descriptors.taskd;

import java.util.List;

public class NewObjectsResult {

    private List<String> objects;

    public NewObjectsResult(List<String> objects) {
        this.objects = objects;
    }

    public List<String> getObjects() {
        return objects;
    }
}
