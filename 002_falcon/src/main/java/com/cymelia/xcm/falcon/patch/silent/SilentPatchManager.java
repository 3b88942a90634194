/*
 * Keeps one Guice injector, built once from SilentPatchModule in the static initializer, and hands
 * out instances from it. Types the module binds as Singleton return the same object on every call
 * for the life of the class.
 */
package com.cymelia.xcm.falcon.patch.silent;

import com.google.inject.Guice;
import com.google.inject.Injector;

public class SilentPatchManager {
	
	private static Injector injector = null;
	
	static {
		synchronized (SilentPatchManager.class ){
		if (injector == null) {
		injector = Guice.createInjector(new SilentPatchModule());
		}
		}
	}
	
	
	
	/**
	 * Any type Guice can build is returned, including unbound concrete classes that Guice creates
	 * just in time.
	 */
	public static <T> T getInstance(Class<T> type) {
		return injector.getInstance(type);
	}

	public static FalconEnvUtil getFalconEnvUtil() {
		return injector.getInstance(FalconEnvUtil.class);
	}
	
	public static PatchUtil getInstallerGUIUtil() {
		return injector.getInstance(PatchUtil.class);
	}

	public static FalconInstallWorkerUtil getFalconInstallWorkerUtil() {
		return injector.getInstance(FalconInstallWorkerUtil.class);
	}
}
//================================ END OF CODE ============================================================================
