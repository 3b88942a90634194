/*
 * Guice module that wires the installer GUI. Utilities, the wizard controller and the page classes
 * are singletons, so they share one instance of each. The installer config is a singleton too. The
 * per-area config classes are unscoped, but each is wrapped once by a singleton JGoodies
 * BeanAdapter, so the object reached through an adapter is the one that form bindings edit. Static
 * injection fills static fields in several helper classes, and a named CardLayout panel is shared
 * as the container for the wizard pages.
 */
package com.cymelia.xcm.falcon.installer.ui;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Names;
import com.jgoodies.binding.beans.BeanAdapter;
import com.cymelia.xcm.falcon.installer.config.FalconInstallerConfig;
import com.cymelia.xcm.falcon.installer.config.LDAPConfig;
import com.cymelia.xcm.falcon.installer.config.LDAPPropertyMappingConfig;
import com.cymelia.xcm.falcon.installer.config.LicenseConfig;
import com.cymelia.xcm.falcon.installer.config.OracleConfig;
import com.cymelia.xcm.falcon.installer.config.PostgreSQLConfig;
import com.cymelia.xcm.falcon.installer.config.PrizmConfig;
import com.cymelia.xcm.falcon.installer.config.SQLExpressConfig;
import com.cymelia.xcm.falcon.installer.config.SQLServerConfig;
import com.cymelia.xcm.falcon.installer.config.SearchServer;
import com.cymelia.xcm.falcon.installer.config.TomcatConfig;
import com.cymelia.xcm.falcon.installer.silent.FalconSilentInstaller;
import com.cymelia.xcm.falcon.installer.util.AuthenticationUtil;
import com.cymelia.xcm.falcon.installer.util.DatabaseConnectionUtil;
import com.cymelia.xcm.falcon.installer.util.FalconInstallHelper;
import com.cymelia.xcm.falcon.installer.util.FalconInstallerUtil;
import com.cymelia.xcm.falcon.installer.util.InstallerGUIUtil;
import com.cymelia.xcm.falcon.installer.util.LDAPConnectionUtil;
import com.cymelia.xcm.falcon.installer.util.ValidationUtil;

import java.awt.CardLayout;

import javax.swing.JPanel;

public class InstallerModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(ResourceManager.class).in(Singleton.class);
		bind(InstallerWizardController.class).in(Singleton.class);
		bind(FalconInstallerUtil.class).in(Singleton.class);
		bind(InstallerGUIUtil.class).in(Singleton.class);
		bind(ValidationUtil.class).in(Singleton.class);
		bind(FalconGUIInstaller.class).in(Singleton.class);
		bind(FalconInstallHelper.class).in(Singleton.class);
		bind(DatabaseConnectionUtil.class).in(Singleton.class);
		bind(LDAPConnectionUtil.class).in(Singleton.class);
		
		bind(SelectLocalePage.class).in(Singleton.class);
		bind(WelcomePage.class).in(Singleton.class);
		bind(ValidateFalconLicensePage.class).in(Singleton.class);
		bind(AcceptTermsConditionsPage.class).in(Singleton.class);
		bind(SelectDBMSPage.class).in(Singleton.class);
		bind(ConfigurePostgreSQLPage.class).in(Singleton.class);
		bind(ConfigureSQLServerPage.class).in(Singleton.class);
		bind(ConfigureSQLExpressPage.class).in(Singleton.class);
		bind(ConfigureOraclePage.class).in(Singleton.class);
		bind(CreateTablespacesPage.class).in(Singleton.class);
		bind(ConfigureLDAPPage.class).in(Singleton.class);
		bind(LDAPPropertyMappingPage.class).in(Singleton.class);
		bind(ConfigureTomcatPage.class).in(Singleton.class);
		bind(ConfigurePrizmDocPage.class).in(Singleton.class);
		bind(InstallFalconPage.class).in(Singleton.class);
		

		bind(FalconInstallerConfig.class).in(Singleton.class);
		// These are unscoped, so each direct injection of one of these types yields a new object.
		// The shared instance is the one captured by the matching adapter provider below.
		bind(LicenseConfig.class);
		bind(SQLServerConfig.class);
		bind(PostgreSQLConfig.class);
		bind(OracleConfig.class);
		bind(LDAPConfig.class);
		bind(LDAPPropertyMappingConfig.class);
		bind(TomcatConfig.class);
		bind(PrizmConfig.class);
		// Static members of these classes are injected once, when the injector is created. This is
		// how HyperLinkAction gets its resource manager and logger.
		requestStaticInjection(AuthenticationUtil.class);
		requestStaticInjection(HyperLinkAction.class);
		requestStaticInjection(LDAPConfig.class);
		requestStaticInjection(TomcatConfig.class);
		requestStaticInjection(FalconInstallerUtil.class);
		requestStaticInjection(LicenseConfig.class);
		requestStaticInjection(SearchServer.class);
		
		// A single instance is bound here, so every injection point gets the same card panel, and
		// the controller fills it with pages keyed by step name.
		bind(JPanel.class).annotatedWith(Names.named("cardPanel")).toInstance(new JPanel(new CardLayout()));
		
		// Unscoped, so each injection builds a new silent installer.
		bind(FalconSilentInstaller.class);
	}
	
	@Provides @Singleton @Inject
	BeanAdapter<SQLServerConfig> provideSQLServerConfigAdapter(SQLServerConfig sqlsConfig){
		return new BeanAdapter<SQLServerConfig>(sqlsConfig, true);
	}
	
	@Provides @Singleton @Inject
	BeanAdapter<SQLExpressConfig> provideSQLExpressConfigAdapter(SQLExpressConfig sqleConfig){
		return new BeanAdapter<SQLExpressConfig>(sqleConfig, true);
	}
	
	@Provides @Singleton @Inject
	BeanAdapter<LicenseConfig> provideLicenseConfigAdapter(LicenseConfig licenseConfig){
		return new BeanAdapter<LicenseConfig>(licenseConfig, true);
	}
	
	@Provides @Singleton @Inject
	BeanAdapter<PostgreSQLConfig> providePostgreSQLConfigAdapter(PostgreSQLConfig psqlConfig){
		return new BeanAdapter<PostgreSQLConfig>(psqlConfig, true);
	}
	
	@Provides @Singleton @Inject
	BeanAdapter<OracleConfig> provideOracleConfigAdapter(OracleConfig oracleConfig){
		return new BeanAdapter<OracleConfig>(oracleConfig, true);
	}
	
	@Provides @Singleton @Inject
	BeanAdapter<LDAPConfig> provideLDAPConfigAdapter(LDAPConfig ldapConfig){
		return new BeanAdapter<LDAPConfig>(ldapConfig, true);
	}
	
	@Provides @Singleton @Inject
	BeanAdapter<LDAPPropertyMappingConfig> provideLDAPPropMappingConfigAdapter(LDAPPropertyMappingConfig ldapPropertyMapConfig){
		return new BeanAdapter<LDAPPropertyMappingConfig>(ldapPropertyMapConfig, true);
	}
	
	@Provides @Singleton @Inject
	BeanAdapter<TomcatConfig> provideTomcatConfigAdapter(TomcatConfig tomcatConfig){
		return new BeanAdapter<TomcatConfig>(tomcatConfig, true);
	}
	
	@Provides @Singleton @Inject
	BeanAdapter<PrizmConfig> providePrizmDocConfigAdapter(PrizmConfig prizmDocConfig){
		return new BeanAdapter<PrizmConfig>(prizmDocConfig, true);
	}
	
	@Provides @Singleton @Inject
	BeanAdapter<FalconInstallerConfig> provideFalconInstallerConfigAdapter(FalconInstallerConfig fiConfig){
		return new BeanAdapter<FalconInstallerConfig>(fiConfig, true);
	}
}
