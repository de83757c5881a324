package com.erad.pacs.modules.gwt.descriptors.usermanager;

/** The modules that log in with a key of their own. */
public enum LoginWithKeyModule {
    TASKD;

    /** The alias of the module's key. */
    public String getAlias() {
        return name().toLowerCase();
    }
}
