/*
 * Serves installer strings from one resource bundle, loaded in English at construction and
 * reloaded when setLocale gets a locale differing from the loaded bundle's. Keys are looked up
 * directly or formatted with MessageFormat arguments.
 */
package com.cymelia.xcm.falcon.installer.ui;

import com.google.inject.Inject;
import com.cymelia.xcm.falcon.installer.util.FalconInstallException;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResourceManager {
	
	private static final String BASE_NAME = "messages.InstallerMessages"; //$NON-NLS-1$
	private static final Locale DEFAULT_LOCALE = Locale.ENGLISH;
	
	@Inject private Logger logger;
	
	private Locale locale;
	private ResourceBundle rb = null;

	public ResourceManager() {
		this.locale = DEFAULT_LOCALE;
		this.rb = ResourceBundle.getBundle(BASE_NAME, this.locale);
	}
	
	public void setLocale(Locale locale) {
		this.locale = locale;
		refreshBundle();
	}
	
	public String getMessage(String key) {
		return rb.getString(key);
	}
	
	public String getMessage(String key, Object ...args) {
		return MessageFormat.format(rb.getString(key), args);
	}
	
	public String getErrorMessage(FalconInstallException fie) {
		// The argument form is used only when the exception carries arguments, so placeholders
		// such as {0} are filled only then.
		return (fie.getMessageArgs() != null) ? getMessage(fie.getMessageKey(), fie.getMessageArgs()) : getMessage(fie.getMessageKey());
	}
	
	public Locale getLocale() {
		return locale;
	}
	
	private void refreshBundle() {
		// Compares against the locale the loaded bundle reports. That can differ from the
		// requested one after a fallback, and then each call reloads.
		if(rb == null || !rb.getLocale().equals(locale)) {
			logger.log(Level.INFO, "Refreshing bundle...." + locale); //$NON-NLS-1$
			rb = ResourceBundle.getBundle(BASE_NAME, locale);
		}
	}
}
