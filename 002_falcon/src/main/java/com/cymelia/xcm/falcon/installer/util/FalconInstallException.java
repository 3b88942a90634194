package com.cymelia.xcm.falcon.installer.util;

/**
 * An installer error. It carries a message key of messages/InstallerMessages and the key's
 * arguments, which ResourceManager.getErrorMessage turns into the text shown to the user.
 */
public class FalconInstallException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String messageKey;
	private final Object[] messageArgs;

	public FalconInstallException(String messageKey) {
		this(messageKey, null, null);
	}

	public FalconInstallException(String messageKey, Object... messageArgs) {
		this(messageKey, null, messageArgs);
	}

	public FalconInstallException(String messageKey, Throwable cause) {
		this(messageKey, cause, null);
	}

	public FalconInstallException(String messageKey, Throwable cause, Object[] messageArgs) {
		super(messageKey, cause);
		this.messageKey = messageKey;
		this.messageArgs = messageArgs;
	}

	/**
	 * @return the bundle key of the message
	 */
	public String getMessageKey() {
		return messageKey;
	}

	/**
	 * @return the arguments of the message, null when it has none
	 */
	public Object[] getMessageArgs() {
		return messageArgs;
	}
}
