/*
 * Names the offered search engines, each showing a localized label.
 */
package com.cymelia.xcm.falcon.installer.config;

import com.google.inject.Inject;
import com.cymelia.xcm.falcon.installer.ui.ResourceManager;

public enum SearchServer {
	IDOL, SOLR;
	
	@Inject
	private static ResourceManager rm;
	
	@Override
	public String toString() {
		// Key is the lower-case name, e.g. SOLR looks up "searchengine.solr".
		return rm.getMessage("searchengine."+ name().toLowerCase());
	}
}
