/*
 * Loads .properties resource bundles and decodes them as UTF-8. The resource name comes from the
 * base name and the locale, and a missing resource returns null, so ResourceBundle moves on to its
 * next candidate locale.
 */
package com.cymelia.xcm.patchengine.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * A ResourceBundle.Control that reads .properties bundles as UTF-8.
 */
public class UTF8Control extends ResourceBundle.Control {

	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
			throws IllegalAccessException, InstantiationException, IOException {
		String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
		InputStream stream = loader.getResourceAsStream(resourceName);
		if (stream == null) {
			return null;
		}
		try {
			return new PropertyResourceBundle(new InputStreamReader(stream, StandardCharsets.UTF_8));
		} finally {
			// PropertyResourceBundle reads the whole reader in its constructor, so the stream can
			// be closed as soon as the bundle exists.
			stream.close();
		}
	}
}
