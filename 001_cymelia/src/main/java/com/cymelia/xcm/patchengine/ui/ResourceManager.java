/*
 * Holds the current locale and a message bundle loaded through UTF8Control, starting with English.
 * setLocale reloads the bundle only when the locale differs from the loaded bundle's, and
 * getMessage reads keys from the loaded bundle.
 */
package com.cymelia.xcm.patchengine.ui;

import com.cymelia.xcm.patchengine.util.UTF8Control;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResourceManager {

	private static final String BASE_NAME = "messages.PatchLPMessages";
	private static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

	private Logger logger = Logger.getLogger("falconPatchEngine.logs");
	private Locale locale;
	private ResourceBundle rb = null;

	public ResourceManager() {
		locale = DEFAULT_LOCALE;
		rb = ResourceBundle.getBundle(BASE_NAME, locale, new UTF8Control());
	}

	public void setLocale(Locale locale) {
		this.locale = locale;

		refreshBundle();
	}

	public String getMessage(String key) {
		return rb.getString(key);
	}

	public Locale getLocale() {
		return locale;
	}

	private void refreshBundle() {
		// ResourceBundle.getLocale reports the bundle actually found, so a locale that falls back
		// to another bundle reloads on every setLocale.
		if (rb == null || !rb.getLocale().equals(locale)) {

			logger.log(Level.INFO, "Refreshing bundle....");
			rb = ResourceBundle.getBundle(BASE_NAME, locale, new UTF8Control());
		}
	}

}
