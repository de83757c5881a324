/*
 * Keystore file, path, passwords and key alias of one LoginWithKeyModule, exposed only through
 * getters. The fields are protected, so a subclass assigns them. It is Serializable with a fixed
 * version UID, so these six fields form its serialized shape.
 */
package com.erad.pacs.toolbox;

import com.erad.pacs.modules.gwt.descriptors.usermanager.LoginWithKeyModule;

import java.io.Serializable;

/** The keystore parameters of a module, set by the module's subclass. */
public class KeystoreParam implements Serializable {

    private static final long serialVersionUID = 1L;

    protected LoginWithKeyModule module;
    protected String keystoreFilename;
    protected String keystorePath;
    protected String keystorePw;
    protected String keyAlias;
    protected String keyPw;

    public LoginWithKeyModule getModule() {
        return module;
    }

    public String getKeystoreFilename() {
        return keystoreFilename;
    }

    public String getKeystorePath() {
        return keystorePath;
    }

    public String getKeystorePw() {
        return keystorePw;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public String getKeyPw() {
        return keyPw;
    }
}
