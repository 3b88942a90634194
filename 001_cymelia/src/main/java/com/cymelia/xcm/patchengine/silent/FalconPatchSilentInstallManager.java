/*
 * Holds one Guice injector, built from SilentInstallerModule when the class is first loaded, and
 * hands out objects from it through static lookups. Singleton-bound types come back as the same
 * instance on every call, while FalconPatchSilentInstaller is unscoped, so each call to its getter
 * builds a fresh installer.
 */
package com.cymelia.xcm.patchengine.silent;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.cymelia.xcm.patchengine.ui.FalconEnvUtil;
import com.cymelia.xcm.patchengine.ui.FalconInstallWorkerUtil;
import com.cymelia.xcm.patchengine.ui.ResourceManager;

public class FalconPatchSilentInstallManager {

	private static Injector injector = null;

	static {
		synchronized (FalconPatchSilentInstallManager.class) {
			if (injector == null) {
				injector = Guice.createInjector(new SilentInstallerModule());
			}
		}
	}

	public static <T> T getInstance(Class<T> clazz) {
		return injector.getInstance(clazz);
	}

	public static FalconPatchSilentInstaller getFalconPatchSilentInstaller() {
		return injector.getInstance(FalconPatchSilentInstaller.class);
	}

	public static ResourceManager getResourceManager() {
		return injector.getInstance(ResourceManager.class);
	}

	public static FalconEnvUtil getFalconEnvUtil() {
		return injector.getInstance(FalconEnvUtil.class);
	}

	public static FalconInstallWorkerUtil getFalconInstallWorkerUtil() {
		return injector.getInstance(FalconInstallWorkerUtil.class);
	}

}
