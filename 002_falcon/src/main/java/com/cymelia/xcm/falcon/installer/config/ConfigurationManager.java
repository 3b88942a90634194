package com.cymelia.xcm.falcon.installer.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the configuration files an installation changes and updates them in the order
 * they were added.
 */
public class ConfigurationManager {

	private static final ConfigurationManager INSTANCE = new ConfigurationManager();

	private final List<ConfigurationFile> configurations = new ArrayList<>();

	private ConfigurationManager() {
	}

	public static ConfigurationManager getInstance() {
		return INSTANCE;
	}

	public void addConfiguration(ConfigurationFile configuration) {
		configurations.add(configuration);
	}

	/**
	 * Updates every file in the order added, stopping at the first failure. The list is
	 * emptied afterwards, so a later run starts afresh.
	 */
	public void updateAll() throws Exception {
		try {
			for (ConfigurationFile configuration : configurations) {
				configuration.update();
			}
		} finally {
			configurations.clear();
		}
	}
}
