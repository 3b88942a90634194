/*
 * Holds one Guice injector built from SilentInstallerModule and hands out installer, configuration
 * and resource objects through static getters. The injector is created when the class is
 * initialized, which also performs the module's static injections. Those static fields are
 * therefore filled only once this class has been used. Whether a getter returns a shared object
 * depends on the module's binding.
 */
package com.cymelia.xcm.falcon.installer.silent;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.cymelia.xcm.falcon.installer.config.FalconInstallerConfig;
import com.cymelia.xcm.falcon.installer.config.LDAPConfig;
import com.cymelia.xcm.falcon.installer.config.LDAPPropertyMappingConfig;
import com.cymelia.xcm.falcon.installer.config.LicenseConfig;
import com.cymelia.xcm.falcon.installer.config.OracleConfig;
import com.cymelia.xcm.falcon.installer.config.PostgreSQLConfig;
import com.cymelia.xcm.falcon.installer.config.PrizmConfig;
import com.cymelia.xcm.falcon.installer.config.SQLExpressConfig;
import com.cymelia.xcm.falcon.installer.config.SQLServerConfig;
import com.cymelia.xcm.falcon.installer.config.TomcatConfig;
import com.cymelia.xcm.falcon.installer.ui.ResourceManager;
import com.cymelia.xcm.patchengine.silent.FalconPatchSilentInstallManager;
import com.cymelia.xcm.patchengine.silent.FalconPatchSilentInstaller;

public class FalconSilentInstallManager {

	/**
	 * Set by the static initializer below; every getter except getFalconPatchSilentInstaller reads
	 * it.
	 */
	private static Injector injector = null;

	static {
		// Class initialization runs once per class loader, so the module is configured and its
		// static injections happen a single time.
		if (injector == null) {
			synchronized (FalconSilentInstallManager.class) {
				injector = Guice.createInjector(new SilentInstallerModule());
			}
		}
	}

	/**
	 * Get registered Instance from guice injector.
	 */
	public static <T> T getInstance(Class<T> c) {
		// Generic lookup for any type the injector can build, including types with no dedicated
		// getter here.
		return injector.getInstance(c);
	}

	public static FalconSilentInstaller getFalconSilentInstaller() {
		return injector.getInstance(FalconSilentInstaller.class);
	}

	public static FalconInstallerConfig getFalconInstallerConfig() {
		// FalconInstallerConfig is bound as a singleton, so every call returns the same object and
		// values set on it are seen by all callers.
		return injector.getInstance(FalconInstallerConfig.class);
	}

	public static LicenseConfig getLicenseConfig() {
		// This getter and the other config getters below use bindings declared without a scope in
		// the module.
		return injector.getInstance(LicenseConfig.class);
	}

	public static OracleConfig getOracleConfig() {
		return injector.getInstance(OracleConfig.class);
	}

	public static PostgreSQLConfig getPostgreSQLConfig() {
		return injector.getInstance(PostgreSQLConfig.class);
	}

	public static SQLServerConfig getSQLServerConfig() {
		return injector.getInstance(SQLServerConfig.class);
	}

	public static SQLExpressConfig getSQLExpressConfig() {
		return injector.getInstance(SQLExpressConfig.class);
	}

	public static LDAPConfig getLDAPConfig() {
		return injector.getInstance(LDAPConfig.class);
	}

	public static LDAPPropertyMappingConfig getLDAPPropertyMappingConfig() {
		return injector.getInstance(LDAPPropertyMappingConfig.class);
	}

	public static TomcatConfig getTomcatConfig() {
		return injector.getInstance(TomcatConfig.class);
	}

	public static PrizmConfig getPrizmDocConfig() {
		return injector.getInstance(PrizmConfig.class);
	}

	public static ResourceManager getResourceManager() {
		// ResourceManager is also bound as a singleton, so callers share one instance.
		return injector.getInstance(ResourceManager.class);
	}

	public static FalconPatchSilentInstaller getFalconPatchSilentInstaller() {
		// Not taken from this injector; it delegates to the patch engine's own manager.
		return FalconPatchSilentInstallManager.getFalconPatchSilentInstaller();
	}
}
