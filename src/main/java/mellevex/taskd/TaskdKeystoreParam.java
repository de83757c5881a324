package mellevex.taskd;

import com.erad.pacs.modules.gwt.descriptors.usermanager.LoginWithKeyModule;
import com.erad.pacs.toolbox.KeystoreParam;

import mellevex.imsession.IMEnv;

/**
 *  Class representing keystore-related parameters.<br>
 *  The POJO contains all keystore-related parameters needed
 *  for the given package.
 */
public class TaskdKeystoreParam extends KeystoreParam
{
	/**
	 *  required by serialization interface
	 **/
	private static final long serialVersionUID = 1L;

	/** Keys defined for the given module:
	 * @see LoginWithKeyModule */
	private static final LoginWithKeyModule MODULE = LoginWithKeyModule.TASKD;

	/** Keystore filename. */
	private static final String KEYSTORE_FILENAME = "taskd_keystore.pkcs12";

	/** Keystore location. */
	private static final String KEYSTORE_PATH = IMEnv.getEnv("TASKD_HOME") + "/resources/" + KEYSTORE_FILENAME;

	/** Keystore password. */
	private static final String KEYSTORE_PW = "KEYSTORE_PASSWORD_PLACEHOLDER";

	/** Key entry alias. */
	private static final String KEY_ALIAS = MODULE.getAlias();

	/** Key entry password. */
	private static final String KEY_PW = "KEYSTORE_PASSWORD_PLACEHOLDER";

	/**
	 *  Constructor.<br>
	 *  Instantiates the POJO with the available keys.
	 */
	public TaskdKeystoreParam()
	{
		// Every instance gets the same static values. The path is fixed when the class loads. With
		// TASKD_HOME as /opt/taskd it is /opt/taskd/resources/taskd_keystore.pkcs12.
		module = MODULE;
		keystoreFilename = KEYSTORE_FILENAME;
		keystorePath = KEYSTORE_PATH;
		keystorePw = KEYSTORE_PW;
		keyAlias = KEY_ALIAS;
		keyPw = KEY_PW;
	}
}
