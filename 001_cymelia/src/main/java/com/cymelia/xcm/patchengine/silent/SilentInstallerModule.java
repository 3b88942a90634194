/*
 * Guice wiring for the silent installer: the resource, environment, root-directory, updates-config
 * and worker helpers are singletons, so every injection shares one instance, and a single
 * BeanAdapter over the shared UpdatesConfig is provided.
 */
package com.cymelia.xcm.patchengine.silent;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.jgoodies.binding.beans.BeanAdapter;
import com.cymelia.xcm.patchengine.ui.FalconEnvUtil;
import com.cymelia.xcm.patchengine.ui.FalconInstallWorkerUtil;
import com.cymelia.xcm.patchengine.ui.ResourceManager;
import com.cymelia.xcm.patchengine.ui.RootDirectoryConfig;
import com.cymelia.xcm.patchengine.ui.UpdatesConfig;

public class SilentInstallerModule extends AbstractModule {

	@Override
	protected void configure() {
		// No scope, so each request builds a new installer with its own selected-jar map.
		bind(FalconPatchSilentInstaller.class);
		bind(ResourceManager.class).in(Singleton.class);
		bind(FalconEnvUtil.class).in(Singleton.class);
		bind(RootDirectoryConfig.class).in(Singleton.class);
		bind(UpdatesConfig.class).in(Singleton.class);
		bind(FalconInstallWorkerUtil.class).in(Singleton.class);
	}

	/**
	 * Provides a single bean adapter over the updates configuration.
	 */
	@Provides
	@Singleton
	@Inject
	BeanAdapter<UpdatesConfig> provideUpdatesConfigConfig(UpdatesConfig updatesConfig) {
		// The true flag makes the adapter observe property changes on the bean.
		BeanAdapter<UpdatesConfig> beanAdapter = new BeanAdapter<>(updatesConfig, true);
		return beanAdapter;
	}
}
