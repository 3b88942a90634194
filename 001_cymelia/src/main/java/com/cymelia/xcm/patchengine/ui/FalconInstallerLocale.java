/*
 * Pairs each language offered by the installer with its Locale and its own label. toString returns
 * that label, so a combo box holding these constants shows it as it stands.
 */
package com.cymelia.xcm.patchengine.ui;

import java.util.Locale;

/**
 * The languages the installers are offered in, each shown in its own language.
 */
public enum FalconInstallerLocale {
	ENGLISH(Locale.ENGLISH, "English"),
	FRENCH(Locale.FRENCH, "Fran\u00e7ais"),
	GERMAN(Locale.GERMAN, "Deutsch"),
	ITALIAN(Locale.ITALIAN, "Italiano"),
	JAPANESE(Locale.JAPANESE, "\u65e5\u672c\u8a9e"),
	/**
	 * Locale has no constant for these two languages, so they are built here; the second also
	 * carries the country BR.
	 */
	SPANISH(new Locale("es"), "Espa\u00f1ol"),
	PORTUGUESE_BRAZIL(new Locale("pt", "BR"), "Portugu\u00eas (Brasil)");

	private Locale locale;
	private String displayName;

	private FalconInstallerLocale(Locale locale, String displayName) {
		this.locale = locale;
		this.displayName = displayName;
	}

	public Locale getLocale() {
		return locale;
	}

	@Override
	public String toString() {
		return displayName;
	}
}
