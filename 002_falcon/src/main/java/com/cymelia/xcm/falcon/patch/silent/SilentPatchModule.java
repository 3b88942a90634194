/*
 * Declares the Guice bindings used by SilentPatchManager's injector. It also provides a
 * BeanAdapter that wraps the shared UpdatesConfig.
 */
package com.cymelia.xcm.falcon.patch.silent;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.jgoodies.binding.beans.BeanAdapter;

public class SilentPatchModule extends AbstractModule {

	@Override
	protected void configure() {

		// This binding has no scope, so each request builds a new installer. The other five types
		// are shared singletons.
		bind(FalconPatchSilentInstaller.class);
		bind(PatchUtil.class).in(Singleton.class);
		bind(FalconEnvUtil.class).in(Singleton.class);
		bind(RootDirectoryConfig.class).in(Singleton.class);
		bind(UpdatesConfig.class).in(Singleton.class);
		bind(FalconInstallWorkerUtil.class).in(Singleton.class);
	}

	/**
	 * The true flag asks BeanAdapter to observe property changes on the wrapped bean. The adapter
	 * is created once and wraps the singleton UpdatesConfig.
	 */
	@Provides
	@Singleton
	@Inject
	BeanAdapter<UpdatesConfig> provideUpdatesConfigConfig(UpdatesConfig UpdatesConfig) {
		return new BeanAdapter<UpdatesConfig>(UpdatesConfig, true);
	}

	
}
//================================ END OF CODE ============================================================================
